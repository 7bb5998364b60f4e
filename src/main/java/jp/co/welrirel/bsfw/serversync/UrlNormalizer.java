/*
 * Static helpers for the sync layer: renaming and deleting files, splitting and re-encoding URLs,
 * hex and unicode escaping, and building ContentValues whose string values are wrapped in
 * SQL-style quotes. isValidUrl depends on normalizeUrl succeeding, and putEscapedString depends on
 * escapeQuotes. unquoteValues strips the outer quotes that putQuoted and putEscapedString add. The
 * put helpers log a null ContentValues and return rather than throw. The class keeps no state of
 * its own; only currentTimestamp touches shared state, the date format held in ServerConfig.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.ContentValues;
import android.webkit.URLUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.bsfw.serversync.provider.DownloadColumns;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;

public class UrlNormalizer {
    private static final String TAG = "x";
    
    /**
     * Cuts at the last occurrence of ext1 anywhere in str and appends ext2, dropping whatever
     * followed ext1: for "a.pdf" with ".pdf" and ".zip" the index is 1, giving "a.zip". When ext1
     * is absent the input comes back unchanged.
     */
    public static String changeExtension(String str, String ext1, String ext2) { 
        if (str == null) {
            return null;
        }
        
        int length = str.lastIndexOf(ext1);
        if (length == -1) {   
            ErrorLogger.logInfo(TAG, "changeExtension: not found beforeExt");
            return str;
        } else {
            return (str.substring(0, length) + ext2);
        }
    }

    public static boolean renameFile(String beforeFilePath, String afterFilePath) {

        if (beforeFilePath == null || afterFilePath == null) {
            ErrorLogger.logInfo(TAG, " setFilename: parameter == null.");
            return false;
        }

        File srcFile = new File(beforeFilePath);
        File destFile = new File(afterFilePath);
        
        // An existing destination is removed first so renameTo can take its place. It is removed
        // only when the source exists, so a missing source leaves the destination intact and
        // renameTo reports false.
        if (srcFile.exists() && destFile.exists()) {
            destFile.delete();
        }
        
        return srcFile.renameTo(destFile);
    }

    /**
     * Returns false both when the file is absent and when deletion fails; only the failure is
     * logged. filePath must not be null, since new File(null) throws NullPointerException.
     */
    public static boolean deleteFile(String filePath) {
        boolean ret = false;

        File file = new File(filePath);
        if (file.exists()) {
            ret = file.delete();
            if (!ret) {
                ErrorLogger.logInfo(TAG, "Failed to delete file. filepath = " + filePath);
            }
        }

        return ret;
    }

    /**
     * Splits url by hand into scheme, authority, path, query and fragment, then rebuilds it with
     * the five-argument URI constructor, which quotes characters illegal in each component;
     * toASCIIString then percent-encodes non-ASCII ones. For scheme http, authority h, path "/a
     * b", query "x=1" and fragment "f", the space becomes %20 and the rest is kept. Any failure,
     * index errors included, is rethrown as URISyntaxException carrying the input.
     */
    public static String normalizeUrl(String url) throws URISyntaxException {
        if (url == null) {
            ErrorLogger.logVerbose(TAG, "uri == null");
            throw new URISyntaxException("null", "Invalid Url");
        }

        try {
            int schemeEnds = url.indexOf("://");
            // When "://" is absent, schemeEnds is -1, and the later substring(0, schemeEnds) throws, which ends up
            // as URISyntaxException.
            int authBegins = schemeEnds + "://".length();
            int pathBegins = url.indexOf("/", authBegins);
            int queryBegins = url.indexOf("?");
            int fragmentBegins = url.indexOf("#");

            // fragmentがqueryよりも前に存在することはない。
            if (queryBegins != -1 && fragmentBegins != -1 && fragmentBegins < queryBegins) {
                // A '?' after the '#' then stays inside the fragment: for an input ending in
                // "#f?x" the fragment becomes "f?x" and no query is built.
                queryBegins = -1;
            }

            String scheme = url.substring(0, schemeEnds);
            // With no path slash before the query, the authority runs to the query or the end of
            // the string and the path is empty.
            if (pathBegins == -1) {
                pathBegins = url.length();
            }
            // A slash found inside the query must not end the authority: for "host?a=/b" the path
            // start moves back to the '?', giving authority "host", an empty path and query
            // "a=/b".
            if (queryBegins != -1 && queryBegins < pathBegins) {
                pathBegins = queryBegins;
            }
            String authority = url.substring(authBegins, pathBegins);
            String path;
            String query = null;
            String fragment = null;

            if (queryBegins != -1) {
                path = url.substring(pathBegins, queryBegins);
            } else {
                if (fragmentBegins != -1) {
                    path = url.substring(pathBegins, fragmentBegins);
                } else {
                    path = url.substring(pathBegins);
                }
            }
            if (queryBegins != -1) {
                if (fragmentBegins != -1) {
                    // The +1 skips the '?' itself, and the query stops before '#' when a fragment
                    // follows.
                    query = url.substring(queryBegins + 1, fragmentBegins);
                } else {
                    query = url.substring(queryBegins + 1);
                }
            }
            if (fragmentBegins != -1) {
                fragment = url.substring(fragmentBegins + 1);
            }

            URI mUri = new URI(scheme, authority, path, query, fragment);
            return mUri.toASCIIString();
        } catch (Exception e) {
            throw new URISyntaxException(url, "Invalid Url");
        }
    }

    public static String buildExternalPath(String relativePath, String filename) {
        if (relativePath == null || filename == null) return null;
        // No separator is inserted, so relativePath must begin and end with one: a storage root
        // /sd, relative path /books/ and file a.epub give /sd/books/a.epub.
        return ExternalStorage.getExternalStorageDirectory().getPath() + relativePath + filename;
    }

    public static String currentTimestamp() {
        // The formatter is the shared instance held in ServerConfig. Its zone is set to GMT on
        // every call, so any other user of that same instance also formats in GMT afterwards.
        DateFormat dateFormat = ServerConfig.SLASH_DATE_TIME_FORMAT;
        dateFormat.setTimeZone(ServerConfig.GMT_ZONE);
        return dateFormat.format(new Date());
    }

    public static ContentValues createNullContentValues() {
        // Each of the 34 reset columns maps to null, so an update with these values clears all of
        // them at once.
        ContentValues cv = new ContentValues();
        cv.putNull(DownloadColumns.RESET_COLUMN_1);
        cv.putNull(DownloadColumns.RESET_COLUMN_2);
        cv.putNull(DownloadColumns.RESET_COLUMN_3);
        cv.putNull(DownloadColumns.RESET_COLUMN_4);
        cv.putNull(DownloadColumns.RESET_COLUMN_5);
        cv.putNull(DownloadColumns.RESET_COLUMN_6);
        cv.putNull(DownloadColumns.RESET_COLUMN_7);
        cv.putNull(DownloadColumns.RESET_COLUMN_8);
        cv.putNull(DownloadColumns.RESET_COLUMN_9);
        cv.putNull(DownloadColumns.RESET_COLUMN_10);
        cv.putNull(DownloadColumns.RESET_COLUMN_11);
        cv.putNull(DownloadColumns.RESET_COLUMN_12);
        cv.putNull(DownloadColumns.RESET_COLUMN_13);
        cv.putNull(DownloadColumns.RESET_COLUMN_14);
        cv.putNull(DownloadColumns.RESET_COLUMN_15);
        cv.putNull(DownloadColumns.RESET_COLUMN_16);
        cv.putNull(DownloadColumns.RESET_COLUMN_17);
        cv.putNull(DownloadColumns.RESET_COLUMN_18);
        cv.putNull(DownloadColumns.RESET_COLUMN_19);
        cv.putNull(DownloadColumns.RESET_COLUMN_20);
        cv.putNull(DownloadColumns.RESET_COLUMN_21);
        cv.putNull(DownloadColumns.RESET_COLUMN_22);
        cv.putNull(DownloadColumns.RESET_COLUMN_23);
        cv.putNull(DownloadColumns.RESET_COLUMN_24);
        cv.putNull(DownloadColumns.RESET_COLUMN_25);
        cv.putNull(DownloadColumns.RESET_COLUMN_26);
        cv.putNull(DownloadColumns.RESET_COLUMN_27);
        cv.putNull(DownloadColumns.RESET_COLUMN_28);
        cv.putNull(DownloadColumns.RESET_COLUMN_29);
        cv.putNull(DownloadColumns.RESET_COLUMN_30);
        cv.putNull(DownloadColumns.RESET_COLUMN_31);
        cv.putNull(DownloadColumns.RESET_COLUMN_32);
        cv.putNull(DownloadColumns.RESET_COLUMN_33);
        cv.putNull(DownloadColumns.RESET_COLUMN_34);
        return cv;
    }

    public static String toHexString(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Bytes are signed, so & 0xff first maps them to 0–255. Values below 0x10 get a
            // leading zero so that every byte yields two lowercase digits: 10 gives "0a" and -1
            // gives "ff". A null array throws NullPointerException.
            if (((int) hash[i] & 0xff) < 0x10) {
                hexString.append("0" + Integer.toHexString(((int) hash[i] & 0xff)));
            } else {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hexString.toString();

    }
    
    public static boolean isEmpty(String str) {
        return (str == null || "".equals(str));
    }
    
    public static boolean isValidId(String id) {
        if (id == null) {
            ErrorLogger.logVerbose(TAG, "id == null");
            return false;
        }
        // One or more ASCII letters, digits, underscores or hyphens: "ab_1-2" passes, while the
        // empty string and "a b" fail.
        String patternStrId = "^[0-9a-zA-Z_\\-]+$";
        return id.matches(patternStrId);
    }

    public static boolean isValidUrl(String url) {        
        if (url == null || "".equals(url)) {
            ErrorLogger.logInfo(TAG, "url == null");
            return false;
        }
        
        if (false == URLUtil.isHttpUrl(url)
                && false == URLUtil.isHttpsUrl(url)) {
            ErrorLogger.logVerbose(TAG, "false == URLUtil.isHttpUrl(url) && false == URLUtil.isHttpsUrl(url): url = " + url);
            return false;
        }
        
        try {
            UrlNormalizer.normalizeUrl(url);
        } catch (URISyntaxException e) {
            ErrorLogger.logVerbose(TAG, "URISyntaxException: url = " + url);
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    public static void putInt(ContentValues cv, String key, int value) {
        if (cv == null) {
            ErrorLogger.logVerbose(TAG, "putData: cv == null");
            return;
        }
        cv.put(key, Integer.valueOf(value));
    }


    public static void putQuoted(ContentValues cv, String key, String value) {
        if (cv == null) {
            ErrorLogger.logVerbose(TAG, "putData: cv == null");
            return;
        }

        if (value == null || "".equals(value)) {
            cv.putNull(key);

        } else {
            // The value is wrapped in single quotes as given; null and empty both store NULL.
            cv.put(key, "'" + value + "'");
        }
    }

    public static void putIntValue(ContentValues cv, String key, int value) {
        UrlNormalizer.putInt(cv, key, value);
    }

    public static void putEscapedString(ContentValues cv, String key, String value) {
        if (cv == null) {
            ErrorLogger.logVerbose(TAG, "putData: cv == null");
            return;
        }

        // escapeQuotes returns null for null or empty input, so both store NULL. Otherwise single
        // quotes are doubled before wrapping, turning it's into 'it''s'.
        String escape = UrlNormalizer.escapeQuotes(value);
        if (escape == null) {
            cv.putNull(key);

        } else {
            cv.put(key, "'" + escape + "'");
        }
    }

    /**
     * Writes each argument to the log under the tag "Test", one entry per ContentValues pair and
     * per where argument; a null values or whereArgs is skipped.
     */
    public static void logSql(String table, ContentValues values, String whereClause,
            String[] whereArgs, String sql) {
        ErrorLogger.logInfo("Test", " table = " + table);

        if (values != null) {
            Set<Map.Entry<String, Object>> s = values.valueSet();
            for (Map.Entry en : s) {
                ErrorLogger.logInfo("Test", " Cv Key=" + (String) en.getKey() + " Value="
                        + en.getValue());
            }
        }

        ErrorLogger.logInfo("Test", " whereClause=" + whereClause);

        if (whereArgs != null) {
            for (int i = 0; i < whereArgs.length; i++) {
                ErrorLogger.logInfo("Test", " cmc whereArgs="
                        + whereArgs[i]);
            }
        }
        
        ErrorLogger.logInfo("Test", " sql=" + sql);
    }

    /**
     * Copies every pair into a new ContentValues, turning each value into a String and stripping
     * one matching pair of outer single or double quotes: "'abc'" becomes "abc" and the Integer 5
     * becomes "5". A lone quote stays as it is, because both checks need at least two characters.
     * cv2 is created on the first entry, so an empty input returns null, and a null cv throws.
     */
    public static ContentValues unquoteValues(ContentValues cv) {
        ContentValues cv2 = null;
        Iterator<Map.Entry<String, Object>> iter = cv.valueSet().iterator();
        while (iter.hasNext()) {
            if (cv2 == null) {
                cv2 = new ContentValues();
            }

            Map.Entry<String, Object> entry = iter.next();
            Object v = entry.getValue();
            if (v == null) {
                // The (String) cast picks a put overload, so the key is kept with a null value.
                cv2.put(entry.getKey(), (String) null);
                continue;
            }

            String vs = v.toString();
            if (vs.length() >= 2 && vs.startsWith("'") && vs.endsWith("'")) {
                cv2.put(entry.getKey(), vs.substring(1, vs.length() - 1));
                continue;
            }

            if (vs.length() >= 2 && vs.startsWith("\"") && vs.endsWith("\"")) {
                cv2.put(entry.getKey(), vs.substring(1, vs.length() - 1));
                continue;
            }

            cv2.put(entry.getKey(), vs);
        }

        return cv2;
    }

    /**
     * シングルクォート(')を('')に置き換える。
     * nullまたは空文字列の場合はnullを返す。
     */
    public static String escapeQuotes(String inputString) {

        if (inputString == null || "".equals(inputString)) {
            return null;
        }

        if (inputString.contains("'")) {
            ErrorLogger.logInfo(TAG, "true == inputString.contains(\"'\")");
            return inputString.replace("'", "''");
        }

        return inputString;

    }

    public static String escapeUnicode(String unicode) {
        if (unicode == null) {
            return "";
        }
        char[] ch = unicode.toCharArray();
        StringBuilder result = new StringBuilder();

        for (char c : ch) {
            if ((c >= '0' && '9' >= c) || (c >= 'a' && 'z' >= c) || (c >= 'A' && 'Z' >= c)) {
                result.append(c);
            } else {
                String hex = Integer.toHexString(c);
                result.append("\\u");
                for (int i = 0; i < 4 - hex.length(); i++) {
                    result.append("0");
                }
                result.append(hex);
            }
        }
        return result.toString();
    }
    
}
