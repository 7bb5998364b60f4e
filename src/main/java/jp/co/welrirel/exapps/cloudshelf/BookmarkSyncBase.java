/*
 * Base class for bookmark and tag sync: it reads local database rows through store helpers and
 * checks a server reply against the request that this instance made. Each query wrapper returns
 * the array, or null, and on failure records a string error code in errorCode: x1 for a null
 * result, x2 for a full database, x3 for a corrupt one. registerResponse turns an HttpResult into
 * a numeric status and keeps the parsed JSON only when the format version and the echoed UUID both
 * match. errorCode is overwritten by the latest failure and is never cleared by a successful call,
 * so it is meaningful only right after a failing call.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkStore;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentSyncDb;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagSyncDb;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagStore;

import app.log.Logger;

/** 書籍情報同期制御クラス.
 */
abstract class BookmarkSyncBase {
    

    /** バージョン情報を格納する要素名 */
    static final String KEY_VERSION = "version";
    /** UUIDを格納する要素名 */
    static final String KEY_ID = "id";
    /** コンテンツ・メタデータを格納する要素名 */
    static final String KEY_CONTENTS = "contents";
    /** タグマスタテーブル */
    static final String TABLE_MST_TAG = "db_mst_tag";
    static final String TABLE_CONTENTS              = "db_tbl_contents";
    static final String TABLE_ALL_BOOKMARK_INFO     = "db_all_bookmark_info";
    static final String KEY_EXT_BOOK_DATA           = "extBookData";
    static final String KEY_CONTENT_ID              = "content_id";
    static final String KEY_UPDATE_DATE             = "update_date";
    
    static final String KEY_USER_DATA               = "userData";

    /** データ形式変更を識別するバージョン情報 */
    static final int FORMAT_VERSION = 1;
    /** エラーコード区分の基準値(要求・送信) */
    static final int ERROR_CATEGORY_REQUEST = -1000;
    /** エラーコード区分の基準値(DB) */
    static final int ERROR_CATEGORY_DB = -1100;
    /** エラーコード区分の基準値(レスポンス解析) */
    static final int ERROR_CATEGORY_RESPONSE = -1200;
    /** エラーコード区分の基準値(サーバ応答) */
    static final int ERROR_CATEGORY_SERVER = -1300;
    /** エラーコード後方区切り設定(該当なし(正常)) */
    public static final int SUCCESS = 0;
    /** エラーコード後方区切り設定(引数が不正である) */
    public static final int ERROR_INVALID_ARGUMENT = -1001;
    /** エラーコード後方区切り設定(送信に失敗した) */
    public static final int ERROR_SEND_FAILED = -1002;
    /** エラーコード後方区切り設定(DBデータ削除に失敗した) */
    public static final int ERROR_DB_DELETE = -1101;
    /** エラーコード後方区切り設定(DBデータ取得に失敗した) */
    public static final int ERROR_DB_SELECT = -1102;
    /** エラーコード後方区切り設定(レスポンスデータの解析に失敗した) */
    public static final int ERROR_RESPONSE_PARSE = -1201;
    /** エラーコード後方区切り設定(レスポンスデータが無効である) */
    public static final int ERROR_RESPONSE_FIELD = -1202;
    /** エラーコード後方区切り設定(フォーマットが正しくない) */
    public static final int ERROR_FORMAT_VERSION = -1203;
    /** エラーコード後方区切り設定(UUIDの値が矛盾している) */
    public static final int ERROR_UUID_MISMATCH = -1204;
    /** エラーコード後方区切り設定(レスポンスがnullである) */
    public static final int ERROR_NULL_RESPONSE = -1301;
    /** エラーコード後方区切り設定(レスポンスが異常終了扱いである) */
    public static final int ERROR_RESPONSE_FAILED = -1302;
    /** エラーコード後方区切り設定(パスワードが一致しない） */
    public static final int ERROR_PASSWORD_MISMATCH = -1303;
    

    /** ログ出力用タグ */
    static final String TAG = "BookmarkSync";
    
    
   /** 本クラスはエラーメッセージを保持し、必要に応じてアプリ層へ伝える。 */
    protected String errorCode = null;
    /**
     * Random per-instance id, set once in the constructor; registerResponse requires the reply's
     * "id" field to equal it exactly.
     */
    protected String uuid = null;
    /**
     * Stays null until registerResponse has passed every check; a later failing call does not
     * reset it.
     */
    protected JSONObject responseJson = null;
    protected Context context = null;
    /**
     * Static, so the value is shared by every instance rather than held per sync object.
     */
    public static long lastSyncTime;
    public static long lastUpdateTime;


    
    /**
     * A fresh UUID per instance means a reply must be checked by the same instance whose uuid went
     * into the request, or the check fails with ERROR_UUID_MISMATCH.
     */
    public BookmarkSyncBase(Context context) {
        this.context = context;
        this.uuid = UUID.randomUUID().toString();
        this.responseJson = null;
        errorCode = null;
    }

    /** 内部で設定されているエラーコードを参照する。 */
    public String getErrorCode() {
        // Null until some method records a failure; otherwise a code such as "B0892".
        return errorCode;
    }

    /** 内部で設定されているエラーコードを参照する。 */
    public String getLastErrorCode() {
        // Returns the same field as getErrorCode, with no difference in behaviour.
        return errorCode;
    }


    /** 指定したキーが存在しない場合はnullを返す。 */
    protected String getStringOrNull(JSONObject contentsJson, String key) throws JSONException {
        String value = null;
        // isNull is true both for a missing key and for an explicit JSON null, so both cases give
        // null here instead of throwing.
        if (contentsJson.isNull(key) == false) {
            value = contentsJson.getString(key);
        }
        return value;
    }

    /** DB読み出しを行う（ID）。 */
    protected String[] queryIds(String tableName) {
        try {
            // A null result is still returned as null, but it also sets B0891 so callers can tell
            // it apart from an exception. Only these two SQLite exceptions are caught; any other
            // exception reaches the caller.
            String[] ids = BookmarkStore.getContentIdsSince(context, tableName);
            if (ids == null) {
                errorCode = "B0891";
            }
            return ids;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0892";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0893";
        }
        return null;
    }

    /** DB読み出しを行う（BOOK）。 */
    protected BookmarkInfo[] queryContents(String[] ids) {
        BookmarkInfo[] contents = null;
        try {
            // Same contract as queryIds: a null result sets B0891, a full database sets B0892, and
            // a corrupt one sets B0893.
            contents = BookmarkStore.getNonDefaultBookmarks(context, ids);
            if (contents == null) {
                errorCode = "B0891";
            }
            return contents;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0892";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0893";
        }
        return null;
    }


    /** DB読み出しを行う（書籍情報が追加されたBookmarkデータ取得）。 */
    protected BookmarkInfo[] queryBookmarkInfos(String[] ids) {
    	BookmarkInfo[] contents = null;
        try {
            // Same B089x mapping as queryContents, only through a different store lookup.
            contents = BookmarkStore.getBookmarksByIds(context, ids);
            if (contents == null) {
                errorCode = "B0891";
            }
            return contents;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0892";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0893";
        }
        return null;
    }

    /** DB読み出しを行う（TAG）。 */
    protected ContentRecord[] queryTags(String tableName) {
        ContentRecord[] contents = null;
        try {
            // Unlike the other wrappers, a null result here is returned without setting any code,
            // so errorCode keeps whatever an earlier call left in it.
            contents = ContentSyncDb.queryContents(context, tableName);
            return contents;

        }
        catch (SQLiteFullException e) {
            errorCode = "B0872";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0873";
        }
        return null;
    }

    /** DB読み出しを行う（TAG）。 */
    protected ContentRecord[] queryTagsByIds(String[] ids) {
    	ContentRecord[] contents = null;
        try {
        	// Passing null as the table name is what separates this lookup from queryTagsFiltered.
        	contents = ContentSyncDb.queryUpdatedContents(context, ids, null);
            // One record per requested id is required. For example, 3 ids and 2 records give B0871
            // and null. When a result comes back, ids must be non-null, because ids.length is
            // read.
            if ((contents != null) && (contents.length == ids.length)) {
                return contents;
            }
            errorCode = "B0871";
        }
        catch (SQLiteFullException e) {
            errorCode = "B0872";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0873";
        }
        return null;
    }

    /** DB読み出しを行う（TAG）。 */
    protected ContentRecord[] queryTagsFiltered(String[] ids, String tableName) {
        ContentRecord[] contents = null;
        try {
            // The record count is not compared with ids here, so a partial result counts as
            // success; only a null result sets B0871.
            contents = ContentSyncDb.queryUpdatedContents(context, ids, tableName);
            if (contents != null) {
                return contents;
            }
            errorCode = "B0871";
        }
        catch (SQLiteFullException e) {
            errorCode = "B0872";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0873";
        }
        return null;
    }

    /** DB読み出しを行う（TAG-CONTENTS-ID）。 */
    protected String[] queryIdList(String tableName) {
        try {
            // The content-tag lookups use the B088x family instead of the B087x or B089x ones.
            String[] idList = ContentTagSyncDb.queryTagIdsSince(context, tableName);
            if (idList == null) {
                errorCode = "B0881";
            }
            return idList;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0882";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0883";
        }
        return null;
    }

    /** DB読み出しを行う（TAG-CONTENTS）。 */
    protected ContentTagRecord[] queryContentEntries(String[] ids) {
        try {
            // A null result gives B0881 but is still returned; callers must test for null
            // themselves.
            ContentTagRecord[] entries = ContentTagSyncDb.queryActiveTags(context, ids);
            if (entries == null) {
                errorCode = "B0881";
            }
            return entries;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0882";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0883";
        }
        return null;
    }

    /** DB読み出しを行う（TAG-CONTENTS）。 */
    protected ContentTagRecord[] queryContentRecords(String[] ids) {
        try {
        	// Same B088x mapping as queryContentEntries, with a different store query.
        	ContentTagRecord[] entries = ContentTagSyncDb.queryTagsByIds(context, ids);
            if (entries == null) {
                errorCode = "B0881";
            }
            return entries;
        } catch (SQLiteFullException e) {
            errorCode = "B0882";
        } catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0883";
        }
        return null;
    }


    /** DB読み出しを行う（db_mst_tagテーブル取得）。 */
    protected TagRecord[] queryAllTags() {
    	TagRecord[] contents = null;
        try {
            // Loads the whole tag master with no id filter, and reports failures with the same
            // B089x codes as the bookmark reads.
            contents = TagStore.loadTags(context);
            if (contents == null) {
                errorCode = "B0891";
            }
            return contents;
        }
        catch (SQLiteFullException e) {
            errorCode = "B0892";
        }
        catch (SQLiteDatabaseCorruptException e) {
            errorCode = "B0893";
        }
        return null;
    }

    /** サーバのレスポンスを調べ、アプリ内で利用するエラーコードを設定する。 */
    protected int registerResponse(HttpResult response) {
        // Stage counter for parse errors. It is raised after each step, so a JSONException reports
        // where parsing stopped: 3100 means the body is not valid JSON, 3101 means version is
        // missing or not an int, and 3102 means reading the id failed.
        int errorPos = 3100;

        if (response == null) {
            Logger.logDebug(TAG, "registerResponseJSON() failed : invalid argument or send failed");
            // A missing response is reported as B0007 and ERROR_NULL_RESPONSE, without any parsing
            // being tried.
            errorCode = "B0007";
            return ERROR_NULL_RESPONSE;
        }

        if (response.getResult() == false) {
            // The server's own code is kept as-is, and it must be non-null here, because equals is
            // called on it next.
            errorCode = response.getErrorCode();
            Logger.logDebug(TAG, "registerResponseJSON() failed : response.getResult() = false, response.getErrorCode() = "+errorCode);
            // Only server code B2499 is remapped, to B0008 with ERROR_PASSWORD_MISMATCH; every
            // other server failure keeps the server's code and returns ERROR_RESPONSE_FAILED.
            if (errorCode.equals("B2499")) {
                Logger.logError(TAG, "PASSWORD_MISMATCH");
                errorCode = "B0008";
                return ERROR_PASSWORD_MISMATCH;
            }
            return ERROR_RESPONSE_FAILED;
        }

        try {
            JSONObject json = new JSONObject(response.getBody());
            errorPos++;

            int version = json.getInt(KEY_VERSION);
            // Any version other than FORMAT_VERSION (1) is rejected before the id is looked at.
            if(version != FORMAT_VERSION) {
                errorCode = "B3111";
                Logger.logDebug(TAG, "registerResponseJSON() failed : illegal format");
                return ERROR_FORMAT_VERSION;
            }
            errorPos++;

            String uuid = getStringOrNull(json, KEY_ID);
            // this.uuid is never null, so a missing or null id becomes a UUID mismatch instead of
            // an exception.
            if (!this.uuid.equals(uuid)) {
                errorCode = "B3112";
                Logger.logDebug(TAG, "registerResponseJSON() failed : inconsisten UUID ["+this.uuid+","+uuid+"]");
                return ERROR_UUID_MISMATCH;
            }
            // Stored only after both checks pass, so responseJson always holds a reply with the
            // expected version and id.
            this.responseJson = json;
            return SUCCESS;
        }
        catch (JSONException e) {
            e.printStackTrace();
            // For example, a body that parses but has no "version" leaves errorPos at 3101, which
            // gives "B3101".
            errorCode = "B" + errorPos;
            return ERROR_RESPONSE_PARSE;
        }
    }
    
    
    /** エラーコードとサーバから受け取ったエラーコードから、アプリ内で利用するエラーコードを作成する。 */

    protected int buildErrorCode(int errorPos) {
        // Values outside 900..999 are clamped to 900. For example, 1234 becomes 900, which gives
        // "B0900" and returns -900.
        if ((errorPos < 900) || (1000 <= errorPos)) {
            errorPos = 900;
        }
        // The "B0" prefix pads the three-digit value to the four-digit form used by the other
        // codes, for example 950 becomes "B0950".
        errorCode = "B0" + errorPos;     // 0900～0999
        // The return is the negated, clamped position, for example -950, which falls between
        // SUCCESS and the -1000 request category.
        return ( - errorPos);
    }
}
