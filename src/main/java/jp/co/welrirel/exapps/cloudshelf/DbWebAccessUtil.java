/*
 * Answers bookshelf requests carried in a URI with JSON or JSONP text, and separately maps JSON
 * strings onto ContentResolver insert, query, update and delete under one provider URI prefix.
 * handleRequest reads the func parameter and dispatches to a handle...Request method. That method
 * pulls query values and calls a get or set method, which reads ContentQueries, BookmarkDao,
 * AuthorLoader or TagDao and turns the rows into JSON through the ...ToJson converters;
 * buildJsonpResponse then wraps the text in the callback when the name is valid. The favorite and
 * secret setters bracket their edits with BookmarkTableManager.initTables before and clearTables
 * after, and call resetDatabase once tables were set up and a step failed. Deletion runs on a
 * background thread that drives the CloudShelfActivity progress dialog and reloads its WebView.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import app.log.Logger;

import jp.co.welrirel.bsfw.cmc.dbaccess.AuthorLoader;
import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkTableManager;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.dbaccess.TagDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.TagInfo;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.exapps.bookshelfapp.BookshelfUtil;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and constants, so nothing is kept between calls; each request works
 * from the context and URI passed in.
 */
public class DbWebAccessUtil {
    /**
     * Values of the func query parameter; handleRequest lowercases the parameter before comparing,
     * so these must stay lowercase to match.
     */
    public static final String FUNC_LOCAL_CIDS = "localcids";
    public static final String FUNC_BKLIST = "bklist";
    public static final String FUNC_BKDETAIL = "bkdetail";
    public static final String FUNC_AUTHORS = "authors";
    public static final String FUNC_TAGS = "tags";
    public static final String FUNC_BMLIST = "bmlist";
    public static final String FUNC_FAVORITE = "favorite";
    public static final String FUNC_SECRET = "secret";
    public static final String FUNC_DELETE = "delete";
    /**
     * Keys used in the response objects: result carries true or false, errorCode a code string,
     * data the payload array or object.
     */
    public static final String RESULT_KEY = "result";
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String DATA_KEY = "data";

    /**
     * Concatenated into hand-built JSON text in handleRequest and handleBookListRequest, where
     * they appear as the literals true and false.
     */
    public static final boolean FLAG_ON = true;
    public static final boolean FLAG_OFF = false;

    /**
     * Substituted by bookToJson for a null or empty thumbnail path.
     */
    private static final String NO_IMAGE_PATH = "/assets/icon/bookshelf_no_image.png";

    /**
     * formatDate parses stored dates with the full pattern in GMT and re-emits them with the short
     * pattern, which drops the seconds.
     */
    public static final String DATE_FORMAT_FULL = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT_SHORT = "yyyy/MM/dd HH:mm";
    public static final String GMT_TIME_ZONE_ID = "Etc/GMT";

    private static final String LOG_TAG = "DbWebAccessUtil";

    /**
     * Base of the provider URI built by insertValues, queryValues, updateValues and deleteValues;
     * the caller's relative path is appended after a slash.
     */
    private static final String APP_URI_PREFIX = "content://jp.co.welrirel.bsfw.cmc.provider.contentmanagerconnectorprovider/app";

    /**
     * Names accepted by modeToId; the request value is uppercased before comparing, so mode=title
     * also matches.
     */
    public static final String MODE_TITLE    = "TITLE";
    public static final String MODE_SERIES   = "SERIES";
    public static final String MODE_AUTHOR   = "AUTHOR";
    public static final String MODE_ALLBM    = "ALLBM";
    public static final String MODE_MYCLIP   = "MYCLIP";
    public static final String MODE_FAVORITE = "FAVORITE";
    public static final String MODE_UNREAD   = "UNREAD";
    public static final String MODE_TAG      = "TAG";
    public static final String MODE_SEARCH   = "SEARCH";
    public static final String MODE_PURCHASE = "PURCHASE";

    /**
     * Ids returned by modeToId and switched on in getBookList; any other mode becomes -1 and falls
     * into the error branch.
     */
    public static final int MODE_ID_TITLE    = 0;
    public static final int MODE_ID_SERIES   = 1;
    public static final int MODE_ID_AUTHOR   = 2;
    public static final int MODE_ID_ALLBM    = 3;
    public static final int MODE_ID_MYCLIP   = 4;
    public static final int MODE_ID_FAVORITE = 5;
    public static final int MODE_ID_UNREAD   = 6;
    public static final int MODE_ID_TAG      = 7;
    public static final int MODE_ID_SEARCH   = 8;
    public static final int MODE_ID_PURCHASE = 9;

    /** insert values to ContentProvider. */
    public static boolean insertValues(final ContentResolver contentResolver, String relativePath, String json)
            throws JSONException {
        Uri uri = Uri.parse(APP_URI_PREFIX + "/" + relativePath);
        ContentValues values = new ContentValues();
        // Every top-level JSON value is stored through getString as text, so {"count":5} is put as
        // "5" and a nested object as its JSON text; column types are left to the provider.
        JSONObject jsonObj = new JSONObject(json);
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, jsonObj.getString(key));
        }

        // ContentResolver.insert returns the new row URI or null, and only null is reported as
        // failure.
        Uri result = contentResolver.insert(uri, values);

        if (result == null)
            return false;
        else
            return true;
    }

    /**
     * query values from ContentProvider and return the rows as a JSON array string.
     * @param relativePath
     * @param projectionJsonAry
     * @param selection
     * @param selectionArgsAry
     * @param sortOrder
     * @throws JSONException
     */
    public static String queryValues(final ContentResolver contentResolver, String relativePath,
            String projectionJsonAry, String selection, String selectionArgsAry, String sortOrder)
                    throws JSONException {
        Uri uri = Uri.parse(APP_URI_PREFIX + "/" + relativePath);
        JSONArray innerResult = new JSONArray();

        // The projection string is required and must be a JSON array; a malformed one throws
        // JSONException before any query. Its order fixes the column index read from the cursor
        // below.
        JSONArray projectionJsonAryParsed = new JSONArray(projectionJsonAry);
        String[] projection = new String[projectionJsonAryParsed.length()];
        for (int i = 0; i < projectionJsonAryParsed.length(); i++) projection[i] = projectionJsonAryParsed.getString(i);
        // selectionArgs stays null for a null or empty string, so a selection without placeholders
        // can run; otherwise the text must be a JSON array, e.g. ["3"] for the selection id=?.
        String[] selectionArgs = null;
        if (selectionArgsAry != null && !selectionArgsAry.equals("")) {
            JSONArray selectionArgsJsonAry = new JSONArray(selectionArgsAry);
            selectionArgs = new String[selectionArgsJsonAry.length()];
            for (int j = 0; j < selectionArgs.length; j++) selectionArgs[j] = selectionArgsJsonAry.getString(j);
        }
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // moveToFirst returns false on an empty result, so a query with no rows yields the text
        // [].
        boolean cursorHasValue = cursor.moveToFirst();
        while (cursorHasValue) {
            JSONObject row = new JSONObject();
            // Columns are read as strings by position, matching projection[i]; a projection of
            // ["id","name"] over two rows yields [{"id":"1","name":"a"},{"id":"2","name":"b"}].
            for (int i = 0; i < projection.length; i++) {
                row.put(projection[i], cursor.getString(i));
            }
            innerResult.put(row);
            cursorHasValue = cursor.moveToNext();
        }

        // Closed once all rows are copied into JSON, since the returned text no longer needs the
        // cursor.
        cursor.close();

        Logger.logDebug("aaa", innerResult.toString());

        return innerResult.toString();
    }

    /**
     * Called by setFavorite and setSecret when a step after initTables has run fails; it asks
     * BookmarkTableManager to check the table state and swallows SQLite errors, so the error code
     * already written into the result is what the caller sees.
     */
    private static void resetDatabase(Context context) {
        try {
            BookmarkTableManager.checkTableState(context.getContentResolver());
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
    /**
     * JSONArray文字列をString配列に変換する
     * @param jsonAry
     * @return
     * @throws JSONException Exception
     */
    public static String[] parseJsonArray(String jsonAry) throws JSONException {
        // Each element is read with getString, so [1,"a",true] becomes {"1","a","true"}; an empty
        // array gives a zero-length result and malformed text throws JSONException.
        JSONArray jsonAryObj = new JSONArray(jsonAry);
        String[] converted = new String[jsonAryObj.length()];
        for (int i = 0; i < jsonAryObj.length(); i++) converted[i] = jsonAryObj.getString(i);
        return converted;
    }


    /**
     * format the response, wrapping it in the callback function
     * if one was given as a function name (JSONP).
     * @param responseStr HttpResponse string
     * @return String[]. String[0] is the body of response,
     *         String[1] is "json" or "jsonp"
     */
    private static String[] buildJsonpResponse(String responseStr, String callback) {
        // A null or invalid callback falls back to plain JSON; with callback fn and body
        // {"result":true} the body becomes fn( {"result":true} ) and the type jsonp.
        String[] ret = new String[2];
        if (callback == null || !isCallbackName(callback)) {
            ret[0] = responseStr;
            ret[1] = "json";
            Logger.logDebug(LOG_TAG, "returning JSON data: " + ret[0]);
        } else {
            ret[0] = callback + "( " + responseStr + " )";
            ret[1] = "jsonp";
            Logger.logDebug(LOG_TAG, "returning JSONP data: " + ret[0]);
        }
        return ret;
    }

    /**
     * Accepts only non-empty names built from letters, digits, underscore, dollar sign and dot, so
     * a.b_c$1 passes while fn() or fn;x fails and the reply goes out as plain JSON.
     */
    private static boolean isCallbackName(String name) {
        if (name.length() == 0) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.')) return false;
        }
        return true;
    }

    /**
     * Applies the flag to a JSON array of content ids in four steps: initTables, a snapshot from
     * listRecent(context, 1), per-id ContentQueries calls, then clearTables. Any failure sets
     * result false and fills data with every requested id, including ones already changed. On
     * success data is an empty array and errorCode is B0000.
     */
    public static JSONObject setFavorite(Context context, String secretFlag, String contentIds) throws JSONException, SQLiteFullException, SQLiteException {
        Logger.logDebug(LOG_TAG,"setFavorite called. flag:" + secretFlag + "content_id: " + contentIds);
        JSONObject result = new JSONObject();
        JSONArray dataArray = new JSONArray();
        // Parsed before any table work, so a malformed id list throws JSONException to
        // handleRequest without touching the tables.
        final String[] ids = parseJsonArray(contentIds);
        boolean updateResult = true;
        // initTables must succeed before any edit; a false return and both SQLite exceptions give
        // error code B0901. SQLiteFullException is listed first because it is a subclass of
        // SQLiteException.
        try {
            updateResult = BookmarkTableManager.initTables(context.getContentResolver());
            if(updateResult != true) {
                result.put(ERROR_CODE_KEY, "B0901");
            }
        } catch (SQLiteFullException e) {
            result.put(ERROR_CODE_KEY, "B0901");
            updateResult = false;
        } catch (SQLiteException e) {
            result.put(ERROR_CODE_KEY, "B0901");
            updateResult = false;
        }
        // On setup failure the method returns at once with every id in data; resetDatabase is not
        // called on this path.
        if(updateResult == true) {
            updateResult = true;
        } else {
            for(int i = 0; i < ids.length; i++){
                dataArray.put(ids[i]);
            }
            result.put(DATA_KEY, dataArray);
            result.put(RESULT_KEY, updateResult);
            return result;
        }
        // Snapshot taken once before the loop, so each id is checked against the list as it stood
        // before any edit in this call.
        ContentItem[] books = ContentQueries.listRecent(context, 1);
        // Only the exact lowercase strings true and false select a branch; null, True or 1 fall to
        // the last branch with B0003.
        if ("true".equals(secretFlag)) {
            //お気に入り登録
            for (int i = 0; i < ids.length; i++) {
                // With flag true, removeByKey is called only for ids missing from the snapshot,
                // and ids already present are skipped. The first failing call stops the loop with
                // B0944, leaving earlier ids changed.
                String adds = ids[i];
                boolean registed = false;
                for (int j = 0; j < books.length; j++) {
                    if(books[j].getContentId().equals(adds)) {
                        registed = true;
                        break;
                    }
                }
                if(!registed) {
                    if(!ContentQueries.removeByKey(context, adds)) {
                        updateResult = false;
                        result.put(ERROR_CODE_KEY, "B0944");
                        break;
                    }
                }
            }
            // B0000 is written before clearTables runs and is overwritten with B0902 if that last
            // step fails.
            if(updateResult) {
                result.put(ERROR_CODE_KEY, "B0000");
            }
        } else if ("false".equals(secretFlag)) {
            //お気に入り解除
            for (int i = 0; i < ids.length; i++) {
                // With flag false, deleteTagByName is called only for ids found in the snapshot;
                // absent ids are skipped, and the first failure stops the loop with B0954.
                String removes = ids[i];
                boolean registed = false;
                for (int j = 0; j < books.length; j++) {
                    if(books[j].getContentId().equals(removes)) {
                        registed = true;
                    }
                }
                if(registed) {
                    if(!ContentQueries.deleteTagByName(context, removes)) {
                        updateResult = false;
                        result.put(ERROR_CODE_KEY, "B0954");
                        break;
                    }
                }
            }
            if(updateResult) {
                result.put(ERROR_CODE_KEY, "B0000");
            }
        } else {
            Logger.logError(LOG_TAG, "flag:" + secretFlag + " -- Parameter flag should be true/false in lowercase string!");
            result.put(ERROR_CODE_KEY, "B0003");
            updateResult = false;
        }


        // clearTables runs only when every edit succeeded; a false return or exception resets the
        // database and gives B0902. When an earlier step failed, the database is reset instead and
        // that step's error code stays.
        if (updateResult) {
            try {
                updateResult = BookmarkTableManager.clearTables(context.getContentResolver());
                if(updateResult != true) {
                    resetDatabase(context);
                    result.put(ERROR_CODE_KEY, "B0902");
                }
            } catch (SQLiteFullException e) {
                resetDatabase(context);
                result.put(ERROR_CODE_KEY, "B0902");
                updateResult = false;
            } catch (SQLiteException e) {
                resetDatabase(context);
                result.put(ERROR_CODE_KEY, "B0902");
                updateResult = false;
            }
        } else {
            resetDatabase(context);
            updateResult = false;
        }
        //失敗時は全コンテントのIDをデータ要素に入れる
        if(!updateResult) {
            // dataArray is still empty at this point, because the early setup return is the only
            // other place that fills it.
            for(int i = 0; i < ids.length; i++){
                dataArray.put(ids[i]);
            }
        }
        // data is written on both outcomes, an empty array on success, so a caller can read it
        // without checking result first.
        result.put(DATA_KEY, dataArray);
        result.put(RESULT_KEY, updateResult);
        return result;
    }

    /**
     * Follows the same setup, edit and clearTables sequence as setFavorite and returns the same
     * result, errorCode and data shape, but takes its snapshot from listByTag and checks each
     * item's secret flag. It also records whether any edit went through and posts a change
     * notification after a successful clearTables.
     */
    public static JSONObject setSecret(Context context, String secretFlag, String contentIds) throws JSONException, SQLiteFullException, SQLiteException {
        Logger.logDebug(LOG_TAG,"setSecret called. flag:" + secretFlag + "content_id: " + contentIds);
        JSONObject result = new JSONObject();
        JSONArray dataArray = new JSONArray();
        final String[] ids = parseJsonArray(contentIds);
        boolean updateResult = true;
        try {
            updateResult = BookmarkTableManager.initTables(context.getContentResolver());
            if(updateResult != true) {
                result.put(ERROR_CODE_KEY, "B0901");
            }
        } catch (SQLiteFullException e) {
            result.put(ERROR_CODE_KEY, "B0901");
            updateResult = false;
        } catch (SQLiteException e) {
            result.put(ERROR_CODE_KEY, "B0901");
            updateResult = false;
        }
        if(updateResult == true) {
            updateResult = true;
        } else {
            for(int i = 0; i < ids.length; i++){
                dataArray.put(ids[i]);
            }
            result.put(DATA_KEY, dataArray);
            result.put(RESULT_KEY, updateResult);
            return result;
        }
        // The tag argument is the string form of -1; isChanged turns true on the first successful
        // edit and is read only after clearTables.
        ContentItem[] books = ContentQueries.listByTag(context, String.valueOf(-1));
        boolean isChanged = false;
        if ("true".equals(secretFlag)) {
            //秘密本登録
            for (int i = 0; i < ids.length; i++) {
                // With flag true, an id counts as registered only when the snapshot holds it with
                // a non-zero secret flag; otherwise addToRecent(context, id, false) is called, so
                // an id present with a zero flag is sent too. The first failure stops the loop
                // with B0944.
                String adds = ids[i];
                boolean registed = false;
                for (int j = 0; j < books.length; j++) {
                    if((books[j].getContentId().equals(adds)) && (books[j].getSecretFlag() != 0)) {
                        registed = true;
                        break;
                    }
                }
                if(!registed) {
                    if(!ContentQueries.addToRecent(context, adds, false)) {
                        updateResult = false;
                        result.put(ERROR_CODE_KEY, "B0944");
                        break;
                    } else {
                        isChanged = true;
                    }
                }
            }
            if(updateResult) {
                result.put(ERROR_CODE_KEY, "B0000");
            }
        } else if ("false".equals(secretFlag)) {
            //秘密本解除
            for (int i = 0; i < ids.length; i++) {
                // With flag false, deleteTagByKey runs only for ids present with a non-zero secret
                // flag; ids absent or with a zero flag are skipped. The scan does not break, so if
                // an id appears more than once, any non-zero entry makes it deletable.
                String removes = ids[i];
                boolean registed = false;
                boolean deletable = false;
                for (int j = 0; j < books.length; j++) {
                    if(books[j].getContentId().equals(removes)) {
                        registed = true;
                        if(books[j].getSecretFlag() != 0) {
                            deletable = true;
                        }
                    }
                }
                if(registed && deletable) {
                    if(!ContentQueries.deleteTagByKey(context, removes, false)) {
                        updateResult = false;
                        result.put(ERROR_CODE_KEY, "B0954");
                        break;
                    } else {
                        isChanged = true;
                    }
                }
            }
            if(updateResult) {
                result.put(ERROR_CODE_KEY, "B0000");
            }
        } else {
            Logger.logError(LOG_TAG, "flag:" + secretFlag + " -- Parameter flag should be true/false in lowercase string!");
            result.put(ERROR_CODE_KEY, "B0003");
            updateResult = false;
        }


        // The notification on ALLSHELF_CHANGED_URI is sent only when clearTables succeeds and at
        // least one edit went through; a batch whose ids were all skipped sends none, and neither
        // does a failure after partial edits.
        if (updateResult) {
            try {
                updateResult = BookmarkTableManager.clearTables(context.getContentResolver());
                if(updateResult != true) {
                    resetDatabase(context);
                    result.put(ERROR_CODE_KEY, "B0902");
                } else {
                    if(isChanged) {
                        context.getContentResolver().notifyChange(ContentProviderUtils.ALLSHELF_CHANGED_URI, null);
                    }
                }
            } catch (SQLiteFullException e) {
                resetDatabase(context);
                result.put(ERROR_CODE_KEY, "B0902");
                updateResult = false;
            } catch (SQLiteException e) {
                resetDatabase(context);
                result.put(ERROR_CODE_KEY, "B0902");
                updateResult = false;
            }
        } else {
            resetDatabase(context);
            updateResult = false;
        }
        //失敗時は全コンテントのIDをデータ要素に入れる
        if(!updateResult) {
            for(int i = 0; i < ids.length; i++){
                dataArray.put(ids[i]);
            }
        }
        result.put(DATA_KEY, dataArray);
        result.put(RESULT_KEY, updateResult);
        return result;
    }

    /**
     * update values to ContentProvider.
     * @throws JSONException
     */
    public static int updateValues(final ContentResolver contentResolver, String relativePath, String json,
            String selection, String selectionArguments) throws JSONException {
        // Builds the provider URI and values the same way insertValues does, with every value
        // stored as text.
        Uri uri = Uri.parse(APP_URI_PREFIX + "/" + relativePath);
        ContentValues values = new ContentValues();
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, jsonObject.getString(key));
        }

        // selectionArguments must be a JSON array string such as ["5"] or []; it is parsed with
        // parseJsonArray, so malformed text throws JSONException before the update runs. The row
        // count comes from the provider.
        int rows = contentResolver.update(uri, values, selection, DbWebAccessUtil.parseJsonArray(selectionArguments));
        return rows;
    }

    /**
     * One element per author in input order; a null entry becomes an empty object, so positions
     * still line up.
     */
    private static JSONArray authorsToJson(Author[] authors) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < authors.length; i++) {
            jsonArray.put(authorToJson(authors[i]));
        }
        return jsonArray;
    }

    /**
     * 著者情報をJSONオブジェクトに変換する。
     * @param author 著者情報
     * @return JSONオブジェクト
     * @throws JSONException アクセスエラー
     */
    private static JSONObject authorToJson(Author author) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // A null author gives an empty object rather than an exception.
        if (author == null) return jsonObj;

        // contentsID and author both carry getName, and secretFlag carries getDeleteFlag; the page
        // reads these keys as written here.
        jsonObj.put("authorId",    author.getId());
        jsonObj.put("contentsID",  author.getName());
        jsonObj.put("author",      author.getName());
        jsonObj.put("secretFlag",  author.getDeleteFlag());

        return jsonObj;
    }

    /**
     * Keeps input order; null entries become empty objects through markerToJson.
     */
    private static JSONArray markersToJson(InfoEntry[] markers) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < markers.length; i++) {
            jsonArray.put(markerToJson(markers[i]));
        }
        return jsonArray;
    }

    /**
     * Writes six common keys for every non-null marker, then adds keys by getVersion. Version 1
     * adds position, flow index, offsets, color and text; versions 3 and 4 add position and
     * bookmarkColor; any other version gets only the common keys. A null marker gives an empty
     * object.
     */
    private static JSONObject markerToJson(InfoEntry marker) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        if (marker == null) return jsonObj;

        jsonObj.put("markerId",  marker.getName());
        jsonObj.put("kind",      marker.getVersion());
        jsonObj.put("viewId",    marker.getGroup());
        jsonObj.put("currentposition", marker.getUrl());
        jsonObj.put("page",      marker.getComment());
        jsonObj.put("createDate",marker.getCode());
        if (marker.getVersion() == 1) {
            jsonObj.put("position",   marker.getOrder());
            jsonObj.put("flowIndex",  marker.getCategory());
            jsonObj.put("startOffset",marker.getStatus());
            jsonObj.put("endOffset",  marker.getRank());
            jsonObj.put("markColor",  marker.getExtra());
            jsonObj.put("markedText", marker.getAlias());
        } else if ((marker.getVersion() == 4)
                || (marker.getVersion() == 3)) {
            jsonObj.put("position",   marker.getOrder());
            jsonObj.put("bookmarkColor",  marker.getLimit());
        }
        return jsonObj;
    }

    /**
     * コンテンツ情報をJSONオブジェクトの配列に変換する。<br>
     * コンテンツ毎にbookToJsonメソッドを呼び出すことで変換する。
     * @param mode リード画面モード
     * @param items コンテンツ情報
     * @return JSONオブジェクトの配列
     * @throws JSONException アクセスエラー
     */
    private static JSONArray booksToJson(Context context, int mode, ContentItem[] items) throws JSONException {
        // The mode is passed unchanged to each bookToJson call, so one list shares one layout.
        JSONArray jsonAry = new JSONArray();
        for(int i = 0; i < items.length; i++){
            jsonAry.put(bookToJson(context, mode, items[i]));
        }
        return jsonAry;
    }

    /**
     * コンテンツ情報をJSONオブジェクトに変換する。
     * @param mode リード画面モード
     * @param item コンテンツ情報
     * @return JSONオブジェクト
     * @throws JSONException アクセスエラー
     */
    private static JSONObject bookToJson(Context context, int mode, ContentItem item) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // A null item yields an empty object, keeping the array position.
        if (item == null) return jsonObj;

        // Type 5 items get a short object: itemType 5, id, title, optional lastsubDate and
        // secretFlag. Every other type is reported as itemType 6 with the full common field set.
        int itemType = item.getType();
        if(itemType == 5) {
            jsonObj.put("itemType", itemType);
            jsonObj.put("contentsID",  item.getContentId());
            jsonObj.put("title",       item.getTitle());
            if(item.getLastSubDate() != null) {
                jsonObj.put("lastsubDate", formatDate(item.getLastSubDate()));
            }
            jsonObj.put("secretFlag",  item.getSecretFlag());
        } else {
            jsonObj.put("itemType", 6);
            jsonObj.put("contentsID",  item.getContentId());
            jsonObj.put("title",       item.getTitle());
            String imgPath = item.getThumbPath();
            // A null or empty thumbnail path is replaced by NO_IMAGE_PATH, so every non-type-5
            // entry carries an image path.
            if(imgPath == null || imgPath.equals("")) {
                imgPath = NO_IMAGE_PATH;
            }
            jsonObj.put("thumbnailPath",imgPath);
            jsonObj.put("author",      item.getAuthor());
            jsonObj.put("pubcom",      item.getPublisher());
            // Date keys are added only for non-null values, so the key is absent rather than null;
            // formatDate returns the raw string if it cannot parse it.
            if(item.getPurchaseDate() != null) {
                jsonObj.put("purchaseDate",formatDate(item.getPurchaseDate()));
            }
            jsonObj.put("favoriteNum", item.getFavoriteNum());
            jsonObj.put("secretFlag",  item.getSecretFlag());
            if(item.getLastSubDate() != null) {
                jsonObj.put("lastsubDate", formatDate(item.getLastSubDate()));
            }
            // The stored MIME type is reported through DeskAppUtil.getMimeExtension rather than as
            // stored.
            jsonObj.put("mimetype", DeskAppUtil.getMimeExtension(item.getMimeType()));
            // getBookList uses mode 1, which adds start date, counts and limit date. Mode 2 comes
            // from getBookDetailInfo and adds genre, descriptions, size, series and a deletable
            // text from BookshelfUtil.getStatusText. Mode 3 comes from SEARCH and rewrites
            // itemType. Any other mode adds nothing more.
            if (mode == 1) {
                if(item.getStartDate() != null) {
                    jsonObj.put("startDate",   formatDate(item.getStartDate()));
                }
                jsonObj.put("bookmarkNum", item.getBookmarkCount());
                jsonObj.put("markerNum",   item.getLinemarkCount());
                jsonObj.put("kind_flg",    item.getKindFlag());
                jsonObj.put("protect",     item.getProtect());
                if(item.getLimitDate() != null) {
                    jsonObj.put("limitDate", formatDate(item.getLimitDate()));
                }
            } else if (mode == 2) {
                jsonObj.put("genre",       item.getGenre());
                jsonObj.put("bookmarkNum", item.getBookmarkCount());
                jsonObj.put("markerNum",   item.getLinemarkCount());
                jsonObj.put("detailLong",  item.getDetailLong());
                jsonObj.put("detailShort", item.getDetailShort());
                jsonObj.put("kind_flg",    item.getKindFlag());
                jsonObj.put("synchronize", item.getSynchronize());
                jsonObj.put("protect",     item.getProtect());
                jsonObj.put("deletable",   BookshelfUtil.getStatusText(context, item.getProtect()));
                jsonObj.put("filesize",    item.getFileSize());
                jsonObj.put("series",    item.getSeries());
                if(item.getLimitDate() != null) {
                    jsonObj.put("limitDate",   formatDate(item.getLimitDate()));
                }
            } else if (mode == 3) {
                // In mode 3 the itemType 6 written above is overwritten: type 4 stays 4 and every
                // other type becomes 3.
                if(item.getType() == 4) {
                    jsonObj.put("itemType", item.getType());
                } else {
                    jsonObj.put("itemType", 3);
                }
                jsonObj.put("kind_flg",    item.getKindFlag());
                jsonObj.put("protect",     item.getProtect());
                jsonObj.put("marker",      item.getMarker());
                // The bookmark row is loaded only for a non-empty id, and its URL and group are
                // reported as bookmark and view_id.
                if(item.getBookmarkId() != null && !item.getBookmarkId().equals("")) {
                    InfoEntry bookmark = BookmarkDao.findSingleById(context, item.getBookmarkId(), 1);
                    jsonObj.put("bookmark", bookmark.getUrl());
                    jsonObj.put("view_id",   bookmark.getGroup());
                }
                if(item.getLimitDate() != null) {
                    jsonObj.put("limitDate", formatDate(item.getLimitDate()));
                }
            }
        }
        return jsonObj;
    }

    /**
     * Keeps input order; a null tag becomes an empty object through tagToJson.
     */
    private static JSONArray tagsToJson(TagInfo[] tags) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < tags.length; i++){
            jsonArray.put(tagToJson(tags[i]));
        }
        return jsonArray;
    }


    /**
     * タグ情報をJSONオブジェクトに変換する。<br>
     * タグの全件取得用
     * @param tag タグ情報
     * @return JSONオブジェクト
     * @throws JSONException アクセスエラー
     */
    private static JSONObject tagToJson(TagInfo tag) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        if (tag == null) return jsonObj;

        // contentsID and tagId both carry getTagId, and secretFlag carries getMatched.
        jsonObj.put("contentsID",  tag.getTagId());
        jsonObj.put("tagId",       tag.getTagId());
        jsonObj.put("tagname",     tag.getTagName());
        jsonObj.put("secretFlag",  tag.getMatched());

        return jsonObj;
    }


    /**
     * 日付文字列をフォーマットする
     * @param src 元文字列
     * @return 処理後文字列
     */
    public static String formatDate(String src) {
        // This output formatter keeps the default time zone while the parser below is set to GMT,
        // so the result is shifted into device time; on a device at GMT+9 a stored 12:30:45
        // becomes 21:30 on the same day.
        DateFormat dFormat = new SimpleDateFormat(DATE_FORMAT_SHORT);
        try {
            // Formatters are created on each call rather than shared, since SimpleDateFormat keeps
            // mutable state while parsing and formatting.
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_FULL);
            dateFormat.setTimeZone(TimeZone.getTimeZone(GMT_TIME_ZONE_ID));
            java.util.Date date = dateFormat.parse(src);
            return dFormat.format(date);
        } catch (ParseException e) {
            // On a parse failure the error is logged and the input is returned unchanged, so a
            // string in another layout reaches the page as stored.
            Logger.logError(LOG_TAG, "date formate error", e);
        }
        return src;
    }

    /**
     * delete values from ContentProvider.
     * @throws JSONException
     */
    public static int deleteValues(final ContentResolver contentResolver, String relativePath,
            String selection, String selectionArguments) throws JSONException {
        // selectionArguments must be a JSON array string; the return value is the row count
        // reported by the provider.
        Uri uri = Uri.parse(APP_URI_PREFIX + "/" + relativePath);
        int rows = contentResolver.delete(uri, selection, parseJsonArray(selectionArguments));
        return rows;
    }

    /**
     * Processes DELETE request
     * @param context
     * @param uri HTTPリクエストのURI
     * @return
     */
    public static JSONObject handleDeleteRequest(Context context, Uri uri)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // param holds a JSON array of content ids; deleteContentsAsync does the work, so the reply
        // is built before the deletion finishes.
        String contentsId = uri.getQueryParameter("param");

        return deleteContentsAsync(context, contentsId);
    }



    /**
     * 書籍データの削除を行う
     * @param context
     * @param contentsId
     * @return
     * @throws SQLiteFullException
     */
    public static JSONObject deleteContents(Context context, String contentsId)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // Runs on the caller's thread and passes each id to ContentQueries.backupItem as the
        // per-id delete step. Ids that fail go into data and make result false, while errorCode is
        // B0000 in every case. An empty id array gives result true with empty data.
        Logger.logDebug(LOG_TAG,"deleteContents called. content_id: " + contentsId);
        JSONObject result = new JSONObject();

        JSONArray dataArray = new JSONArray();
        boolean isSuccessAll = true;

        String[] ids = parseJsonArray(contentsId);
        for (String id : ids) {
            // delete items from db
            if (!ContentQueries.backupItem(context, id)) {
                dataArray.put(id);
                isSuccessAll = false;
            }
        }

        result.put(ERROR_CODE_KEY, "B0000");
        result.put(DATA_KEY, dataArray);
        result.put(RESULT_KEY, isSuccessAll);

        return result;

    }

    /**
     * 書籍データの削除を非同期で行う
     * 実行中はプログレスを表示する
     * @param context
     * @param contentsId
     * @return
     * @throws SQLiteFullException
     */
    public static JSONObject deleteContentsAsync(final Context context, String contentsId)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // The progress dialog, cancel flag and WebView used below belong to CloudShelfActivity, so
        // any other context returns null without deleting anything.
        if (!(context instanceof CloudShelfActivity)) {
            Logger.logError(LOG_TAG,"deleteContents. context is not CloudShelfActivity");
            return null;
        }

        Logger.logDebug(LOG_TAG,"deleteContents called. content_id: " + contentsId);
        JSONObject result = new JSONObject();

        // Parsed on the calling thread, so a malformed list throws JSONException to the caller
        // before any thread starts.
        final String[] ids = parseJsonArray(contentsId);


        // Runnable for the worker thread: it walks the ids, updates the activity's progress
        // dialog, stops early on cancel, then posts a UI update. The worker writes succeeded and
        // the posted UI runnable reads it.
        class DeleteTask implements Runnable {

            private Context activity;
            private String[] contentIds;
            /**
             * Starts true and turns false on the first failed id; later successes do not set it
             * back.
             */
            private boolean succeeded = true;

            public DeleteTask(Context activity, String[] contentIds) {
                super();
                this.activity = activity;
                this.contentIds = contentIds;
            }

            /**
             * Clears the cancel flag before showing the dialog so a flag left set by an earlier
             * run does not stop this one after its first id; the dialog's maximum is the id count.
             */
            @Override
            public void run() {
                ((CloudShelfActivity)activity).setProgressCancelled(false);
                ((CloudShelfActivity)activity).showProgressDialog(context.getResources().getString(ResourceIds.StringIds.delete_progress_message), contentIds.length);
                // Counts from 1, so after the first id the dialog shows 1 of n and after the last
                // it shows n of n.
                int cnt = 1;
                for (String id : contentIds) {
                    Logger.logDebug("DeleteThread","deleting count: "+ (cnt) + ", contentsId: " + id);
                    // delete
                    if (!ContentQueries.backupItem(activity, id)) {
                        // A failed id is logged and the loop moves on to the next one instead of
                        // stopping.
                        Logger.logError("DeleteThread","deleting failed! id:"+id);
                        succeeded = false;
                    }
                    // increment progress
                    ((CloudShelfActivity)activity).updateProgressDialog(cnt);
                    // The cancel check comes after the delete and the progress update, so at least
                    // one id is processed even if cancel is pressed at once.
                    cnt++;

                    // canceled
                    if (((CloudShelfActivity)activity).isProgressCancelled()) {
                        Logger.logDebug("DeleteThread","deleting canceled!");
                        break;
                    }

                }
                ((CloudShelfActivity)activity).hideProgressDialog();
                ((CloudShelfActivity)activity).setProgressCancelled(true);
                ((CloudShelfActivity)activity).runOnUiThread(new Runnable() {
                    // Posted after the dialog is hidden and the cancel flag set back to true, so
                    // the page is reloaded only once the loop is over.
                    @Override
                    public void run() {
                        // Locks on the activity and returns quietly when its webView is null. On
                        // any failure an alert with the delete_failed_message text runs first,
                        // then startUrl is reloaded so the page redraws from fresh data.
                        synchronized (activity) {
                            if (((CloudShelfActivity)activity).webView == null) return;
                            // notify UI
                            if (!succeeded) {
                                ((CloudShelfActivity)activity).webView.loadUrl("javascript:alert('"
                                        + context.getResources().getString(ResourceIds.StringIds.delete_failed_message) + "');");
                            }
                            ((CloudShelfActivity)activity).webView.loadUrl(((CloudShelfActivity)activity).startUrl);
                        }
                    }
                });
            }
        }

        // A new thread is started for each request and the method does not wait for it.
        new Thread(new DeleteTask(context, ids)).start();

        // The reply reports success as soon as the thread starts; failures reach the user only
        // through the alert in the UI runnable.
        result.put(ERROR_CODE_KEY, "B0000");
        result.put(RESULT_KEY, true);

        return result;
    }

    /** HTTPリクエストを処理する
     * @param context
     * @param uri HTTPリクエストのURI
     * @return String配列. String[0] is the body of response, String[1] is
     *         "json" or "jsonp"
     */
    public static String[] handleRequest(Context context, Uri uri) {
        // Entry point for a request URI: it picks the handler from func and turns exceptions into
        // fixed error replies, B0001 for JSON, B0002 for a full database and B0005 for other
        // SQLite errors. callback is read first, so error replies are wrapped as JSONP too.
        String callback = null;
        String functionName = null;
        JSONObject result = null;

        try {
            // Makes a literal plus sign read as a space, as in form encoding; an encoded %2B
            // survives because getQueryParameter decodes it only later.
            Uri newUri = Uri.parse(uri.toString().replace("+", " "));

            callback = newUri.getQueryParameter("callback");
            if (callback != null) Logger.logDebug(LOG_TAG, "got JSONP Request. callback=" + callback);

            // A missing func gets a B0003 reply built by hand rather than through JSONObject.
            functionName = newUri.getQueryParameter("func");
            if (functionName == null) {
                Logger.logError(LOG_TAG, "parameter func was not found.");
                return buildJsonpResponse(
                        "{" + "{\"" + DbWebAccessUtil.RESULT_KEY + "\":"
                            + DbWebAccessUtil.FLAG_OFF
                            + "},{\"" + DbWebAccessUtil.ERROR_CODE_KEY + "\":\""
                            + "B0003" + "\"}" + "}", callback);
            }

            // Lowercased so func matches the FUNC_ constants regardless of case, e.g. func=BkList
            // runs handleBookListRequest.
            functionName = functionName.toLowerCase();

            if (functionName.equals(FUNC_LOCAL_CIDS)) {
                result = handleLocalContentsRequest(context, newUri);
            } else if (functionName.equals(FUNC_BKLIST)) {
                result = handleBookListRequest(context, newUri);
            } else if (functionName.equals(FUNC_BKDETAIL)) {
                result = handleBookDetailRequest(context, newUri);
            } else if (functionName.equals(FUNC_AUTHORS)) {
                result = handleAuthorsRequest(context, newUri);
            } else if (functionName.equals(FUNC_TAGS)) {
                result = handleTagListRequest(context, newUri);
            } else if (functionName.equals(FUNC_BMLIST)) {
                result = handleBookmarkMarkerRequest(context, newUri);
            } else if (functionName.equals(FUNC_DELETE)) {
                result = handleDeleteRequest(context, newUri);
            } else  if (functionName.equals(FUNC_FAVORITE)) {
                result = handleSetFavoriteRequest(context, newUri);
            } else if (functionName.equals(FUNC_SECRET)) {
                result = handleSecretRequest(context, newUri);
            } else {
                // An unknown func name gets result false with B0003.
                Logger.logError(LOG_TAG, "Unknown func request! returning error..");
                return buildJsonpResponse("{\"" + RESULT_KEY + "\":" + DbWebAccessUtil.FLAG_OFF + "," +
                        "\"" + ERROR_CODE_KEY + "\":\""
                        + "B0003" + "\"}", callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return buildJsonpResponse(
                    "{\"" + DbWebAccessUtil.RESULT_KEY + "\":" + FLAG_OFF + "," +
                    "\"" + DbWebAccessUtil.ERROR_CODE_KEY + "\":\""
                    + "B0001" + "\"}", callback);
        } catch (SQLiteFullException e) {
            // SQLiteFullException is a subclass of SQLiteException, so it must be caught first; in
            // the other order the compiler rejects this clause as unreachable.
            e.printStackTrace();
            return buildJsonpResponse(
                    "{\"" + DbWebAccessUtil.RESULT_KEY + "\":" + FLAG_OFF + "," +
                    "\"" + DbWebAccessUtil.ERROR_CODE_KEY + "\":\""
                    + "B0002" + "\"}", callback);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return buildJsonpResponse(
                    "{\"" + DbWebAccessUtil.RESULT_KEY + "\":" + FLAG_OFF + "," +
                    "\"" + DbWebAccessUtil.ERROR_CODE_KEY + "\":\""
                    + "B0005" + "\"}", callback);
        }

        // Reached only after a handler returned; the handler's object text becomes the body.
        return buildJsonpResponse(result.toString(), callback);
        }

    /**
     * 著者情報一覧取得を行う
     * @param context
     * @return
     * @throws JSONException
     */
    public static JSONObject getAuthorList(Context context) throws JSONException, SQLiteFullException, SQLiteException {
        // result is true whenever the loader returns; an empty author list gives an empty data
        // array.
        Logger.logDebug(LOG_TAG,"getAuthorList called.");
        JSONArray jsonArray = authorsToJson(AuthorLoader.getAuthors(context));
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY, true);
        result.put(DATA_KEY, jsonArray);
        return result;
    }

    /**
     * The authors function takes no query parameters, so newUri is not read.
     */
    public static JSONObject handleAuthorsRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException  {
        return getAuthorList(context);
    }

    /**
     * The tags function takes no query parameters, so newUri is not read.
     */
    public static JSONObject handleTagListRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException  {
        return getTagList(context);
    }
    /**
     * 書籍詳細情報の取得を行う
     * @param context
     * @param contentsId
     * @return
     * @throws JSONException
     */
    public static JSONObject getBookDetailInfo(Context context, String contentsId)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // A null or empty id returns null rather than an error object. An id with no match gives
        // result false with B0004, and a match is rendered by bookToJson in mode 2, the detail
        // layout.
        Logger.logDebug(LOG_TAG,"getBookDetailInfo called. content_id: " + contentsId);
        JSONObject result = null;
        if ((contentsId == null) || (contentsId.equals(""))) {
            Logger.logError(LOG_TAG, "paramStr=null!");
            return result;
        } else {
            ContentItem book = ContentQueries.findContent(context, contentsId);
            result = new JSONObject();
            if (book == null) {
                result.put(RESULT_KEY, false);
                result.put(ERROR_CODE_KEY, "B0004");
            } else {
                result.put(RESULT_KEY, true);
                result.put(DATA_KEY, bookToJson(context, 2, book));
            }
            return result;
        }
    }

    public static JSONObject handleBookDetailRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // param here is a single content id, not a JSON array.
        String paramStr = newUri.getQueryParameter("param");
        return getBookDetailInfo(context, paramStr);
    }

    /**
     * 書籍一覧取得を行う
     * @param context
     * @param mode モード文字列(各種定数による)
     * @param parameter 詳細情報（ID or 各種条件）
     * @return
     * @throws JSONException
     */
    public static JSONObject getBookList(Context context, String mode, String parameter)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // Each mode picks one ContentQueries call, and functionResult decides both the result flag
        // and whether data is written. For SERIES, AUTHOR and SEARCH a null parameter sets B0003
        // and result false, yet the query still runs with null and its rows are dropped.
        JSONObject result = new JSONObject();
        ContentItem[] contents = null;
        boolean functionResult = false;
        // The bookToJson layout: 1 for every mode except SEARCH, which switches it to 3.
        int mimeMode = 1;
        int targetMode = modeToId(mode);

        Logger.logDebug(LOG_TAG,"getBookList, mode=" + mode + ", paramStr: " + parameter);

        switch(targetMode) {
            case MODE_ID_TITLE:
                contents = ContentQueries.listAllContents(context);
                functionResult = true;
                break;

            case MODE_ID_SERIES:
                if (parameter == null) {
                    Logger.logError(LOG_TAG, "paramStr=null!");
                    result.put(ERROR_CODE_KEY, "B0003");
                } else {
                    functionResult = true;
                }
                contents = ContentQueries.getContentsByKey(context, parameter);
                break;

            case MODE_ID_AUTHOR:
                if (parameter == null) {
                    Logger.logError(LOG_TAG, "paramStr=null!");
                    result.put(ERROR_CODE_KEY, "B0003");
                } else {
                    functionResult = true;
                }
                contents = ContentQueries.queryByAuthor(context, parameter);
                break;

            case MODE_ID_ALLBM:
                contents = ContentQueries.getBookmarkedItems(context, 1);
                functionResult = true;
                break;

            case MODE_ID_MYCLIP:
                contents = ContentQueries.getItemsByType(context, 1);
                functionResult = true;
                break;

            case MODE_ID_FAVORITE:
                contents = ContentQueries.listRecent(context, 1);
                functionResult = true;
                break;

            case MODE_ID_UNREAD:
                contents = ContentQueries.getItemsByStatus(context, 1);
                functionResult = true;
                break;

            case MODE_ID_TAG:
                // TAG passes parameter as given, null included, and reports result true.
                contents = ContentQueries.listByTag(context, parameter);
                functionResult = true;
                break;

            case MODE_ID_SEARCH:
                if (parameter == null) {
                    Logger.logError(LOG_TAG, "paramStr=null!");
                    result.put(ERROR_CODE_KEY, "B0003");
                } else {
                    functionResult = true;
                }
                contents = ContentQueries.getContentsByFileType(context, parameter);
                mimeMode = 3;
                break;

            case MODE_ID_PURCHASE:
                contents = ContentQueries.getAllItems(context);
                functionResult = true;
                break;

            default:
                // An unknown mode arrives here as -1 and gives result false with B0003 and no
                // data.
                Logger.logDebug(LOG_TAG, "getBookList, unknown mode! returning error..");
                result.put(ERROR_CODE_KEY, "B0003");
                break;
        }

        // A success writes no errorCode here, only result and data.
        result.put(RESULT_KEY, functionResult);
        if(functionResult) {
            result.put(DATA_KEY, booksToJson(context, mimeMode, contents));
        }

        return result;
    }

    /**
     * Compares the uppercased mode with each MODE_ name in turn, so mode=Favorite gives 5 and an
     * unknown name gives -1. mode must be non-null, which handleBookListRequest checks before
     * calling getBookList.
     */
    private static int modeToId(String mode){
        return mode.toUpperCase().equals(MODE_TITLE)    ? MODE_ID_TITLE
                : mode.toUpperCase().equals(MODE_SERIES)   ? MODE_ID_SERIES
                        : mode.toUpperCase().equals(MODE_AUTHOR)   ? MODE_ID_AUTHOR
                                : mode.toUpperCase().equals(MODE_ALLBM)    ? MODE_ID_ALLBM
                                        : mode.toUpperCase().equals(MODE_MYCLIP)   ? MODE_ID_MYCLIP
                                                : mode.toUpperCase().equals(MODE_FAVORITE) ? MODE_ID_FAVORITE
                                                        : mode.toUpperCase().equals(MODE_UNREAD)   ? MODE_ID_UNREAD
                                                                : mode.toUpperCase().equals(MODE_TAG)      ? MODE_ID_TAG
                                                                        : mode.toUpperCase().equals(MODE_SEARCH)   ? MODE_ID_SEARCH
                                                                                : mode.toUpperCase().equals(MODE_PURCHASE) ? MODE_ID_PURCHASE : -1;
    }

    public static JSONObject handleBookListRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // check the mode parameter
        String mode = newUri.getQueryParameter("mode");
        // A missing mode returns result false with B0003 without calling getBookList.
        if (mode == null) {
            Logger.logError(LOG_TAG, "parameter mode was not found. returning error..");
            JSONObject result = new JSONObject();
            result.put(RESULT_KEY, FLAG_OFF);
            result.put(ERROR_CODE_KEY, "B0003");
            return result;
        }

        // param is optional here; getBookList decides per mode whether it is required and what it
        // means.
        String paramStr = newUri.getQueryParameter("param");
        return getBookList(context, mode, paramStr);
    }

    /**
     * ブックマーク・マーカー一覧情報の取得を行う
     * @param context
     * @param contentsId
     * @return
     * @throws JSONException
     */
    public static JSONObject getBookmarkMarkerList(Context context, String contentsId)
            throws JSONException, SQLiteFullException, SQLiteException  {
        // Uses the same null contract as getBookDetailInfo. A null array from
        // BookmarkDao.listContents gives B0004, while an empty array gives result true with empty
        // data.
        Logger.logDebug(LOG_TAG,"getBookmarkMarkerList called. content_id: " + contentsId);
        JSONObject result = null;
        if ((contentsId == null) || (contentsId.equals(""))) {
            Logger.logError(LOG_TAG,"paramStr=null!");
            return result;
        } else {
            InfoEntry[] markers = BookmarkDao.listContents(context, contentsId, 0);
            result = new JSONObject();
            if (markers == null) {
                result.put(RESULT_KEY, false);
                result.put(ERROR_CODE_KEY, "B0004");
            } else {
                result.put(RESULT_KEY, true);
                result.put(DATA_KEY, markersToJson(markers));
            }
            return result;
        }
    }

    public static JSONObject handleBookmarkMarkerRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException  {

        // param here is a single content id, not a JSON array.
        String paramStr = newUri.getQueryParameter("param");
        return getBookmarkMarkerList(context, paramStr);
    }

    /**
     * ローカルコンテンツ一覧の取得（常にnullを返す）
     * @param context
     * @return
     * @throws JSONException
     */
    public static JSONObject getLocalContents(Context context) throws JSONException {
        // Logs the call and returns null without reading anything.
        Logger.logDebug(LOG_TAG,"getLocalContents called.");
        return null;
    }

    /**
     * Answers the localcids function with null, like getLocalContents, without calling it.
     */
    public static JSONObject handleLocalContentsRequest(Context context, Uri newUri) throws JSONException {
        Logger.logDebug(LOG_TAG,"getLocalContents called.");
        return null;
    }

    /**
     * タグ情報一覧の取得を行う
     * @param context
     * @return
     * @throws JSONException
     * @throws SQLiteException
     * @throws SQLiteFullException
     */
    public static JSONObject getTagList(Context context)
            throws JSONException, SQLiteFullException, SQLiteException {
        Logger.logDebug(LOG_TAG,"getTagList called.");
        // Reads TagDao.getTagsWithContents and reports result true with one object per tag, in the
        // order returned.
        JSONArray jsonArray = tagsToJson(TagDao.getTagsWithContents(context));
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY, true);
        result.put(DATA_KEY, jsonArray);
        return result;
    }

    /**
     * set special flag (secret) on focused contents
     * @param context
     * @param newUri
     * @return
     * @throws JSONException
     * @throws SQLiteFullException
     * @throws SQLiteException
     */
    public static JSONObject handleSecretRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException {
        // flag must be the lowercase text true or false and param a JSON array of ids, e.g.
        // flag=true&param=["id1","id2"]; any other flag value gives B0003 in setSecret.
        String secretFlag = newUri.getQueryParameter("flag");
        String contentIds = newUri.getQueryParameter("param");

        return setSecret(context, secretFlag, contentIds);

    }

    /**
     * set special flag (favorite) on focused contents
     * @param context
     * @param newUri
     * @return
     * @throws JSONException
     * @throws SQLiteFullException
     * @throws SQLiteException
     */
    public static JSONObject handleSetFavoriteRequest(Context context, Uri newUri)
            throws JSONException, SQLiteFullException, SQLiteException {
        // Uses the same parameters as the secret request, a lowercase true or false flag and a
        // JSON array of ids; any other flag value gives B0003 in setFavorite.
        String secretFlag = newUri.getQueryParameter("flag");
        String contentIds = newUri.getQueryParameter("param");

        return setFavorite(context, secretFlag, contentIds);

    }


}
