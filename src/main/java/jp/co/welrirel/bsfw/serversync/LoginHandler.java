/*
 * Activates the device, logs in and syncs the system clock against the server, keeping credentials
 * and terminal data in BsfwClient storage. Activation chains validateLoginInfo, fetchUserId (fills
 * the userId field), a POST to the init URL, readIdIssueResponse (fills idIssueUrl and challenge),
 * requestIdIssue, storeIdIssueResponse, saveLoginInfo and checkDevice; each step stops the chain
 * with its own ServerResult. Login reads the user id, terminal id and password back from storage
 * and posts them. Every read of a reply or status code goes to the single shared
 * connectionManager, so it must come right after the post it belongs to. HTTP 403 bodies are
 * turned into ServerResult codes by handleResponse403.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.apis.ResultCodes;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.serversync.service.ServiceNotification;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

/**
 * SC ログイン API 実装クラス.
 * <p>
 * 本クラスは<br>
 * ・アクティベーション<br>
 * ・ログイン<br>
 * ・サーバ時刻の取得<br>
 * を担う.
 */
public class LoginHandler {
    /* 定数 - TAG */
    /** デバッグ用TAG */
    private static final String TAG = "SCLogin_impl";
    
    /** パスワード最小長 */
    private static final int MIN_PASSWORD_LENGTH = 8;
    /** ユーザID最小長 */
    private static final int MIN_USER_ID_LENGTH = 8;
    /** パスワード最大長 */
    private static final int MAX_PASSWORD_LENGTH = 32;
    /** ユーザID桁数 */
    private static final int USER_ID_LENGTH = 8;
    /** 端末IDの桁数 */
    private static final int TERMINAL_ID_LENGTH = 16;
    /** デバイスID最大値 */
    private static final int MAX_DEVICE_ID_LENGTH = 18;
    /** 端末タイプ最大値 */
    private static final int MAX_TERMINAL_TYPE_LENGTH = 18;
    /** メールアドレス取得捕捉するjsonキー */
    private static final String MAIL_KEY = "mail";
    
    /** デバイスID */
    private static final int DEVICE_ID = 0;
    
    /** SharedPreference "writeTimeFlag"の名前 */
    private static final String PREFS_NAME = "writeTimeFlag";
    /** setTimeFlag のキー */
    private static final String FLAG_KEY = "flag";
    
    /** Challenge(認証要求) */
    private String challenge;
    /** 組み込みBSFW クライアント */
    private BsfwClient nativeStore;
    /** サーバ設定 */
    private ServerConfig urlProvider;
    /** コンテキスト */
    private Context context;
    /** HTTPクライアント */
    private ServerConnection connectionManager;
    /** ユーザID */
    private String userId;
    /** IDIssue要求用URL */
    private String idIssueUrl;
    /** メールアドレス */
    public String mail;
    /** サーバ時刻をシステム時刻に設定するかどうか */
    private Boolean setTimeFlag;
    
    
    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     */
    public LoginHandler(final Context context) {
        this.context = context;
        this.urlProvider = new ServerConfig(this.context);
        this.connectionManager = new ServerConnection(context);
        this.nativeStore = new BsfwClient();
        
        // Loads setTimeFlag from this package's "writeTimeFlag" preferences; when the key is
        // absent the flag defaults to true, so syncSystemTime writes the server time into the
        // system clock.
        try {
            ErrorLogger.logInfo(TAG, "package name:"
                    + context.getPackageName());
            // 自パッケージの共有設定から setTimeFlag を読み込む
            int behaviorFlag = Context.CONTEXT_IGNORE_SECURITY;
            // The context is created for this app's own package name, so the preferences read are
            // this app's own.
            Context c = this.context.createPackageContext(context.getPackageName(),
                    behaviorFlag);
            SharedPreferences sp = c.getSharedPreferences(PREFS_NAME,
                    Context.MODE_MULTI_PROCESS);
            if (sp.contains(FLAG_KEY)) {
                // The default passed to getBoolean is never used, because the key was just found
                // to exist.
                setTimeFlag = Boolean.valueOf(sp.getBoolean(FLAG_KEY, true));
                ErrorLogger.logInfo(TAG, "contains(FLAG_KEY): setTimeFlag = "
                        + setTimeFlag);
            } else {
                setTimeFlag = Boolean.valueOf(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logDebug(TAG, "NameNotFoundException");
            e.printStackTrace();
        }     
    }

    /**
     * UID Store 読み込み(アプリ認証).
     * 
     * @param pass
     *            パスワード
     * @return uid Store 読み込み結果
     */
    private boolean checkUidRead(final String pass) {
        // Returns true only when a device id is available and the BsfwClient call with the storage
        // path, device id and password returns 0; any nonzero native code collapses to false.
        boolean res = true;
        String ret = DeviceInfo.getDeviceId(context);
        if (ret == null) {
            ErrorLogger.logInfo(TAG, "Error : UID store: fail to get devid");
            res = false;
        } else {
            String deviceId = ret;
            int retval = BsfwClient.writeRecordNative(getStoragePath(), deviceId,
                    pass);
            if (retval != 0) {
                ErrorLogger.logInfo(TAG,
                        "Error : UID store: fail read read tid");
                res = false;
            }
        }
        return res;
    }

    /**
     * UID Store 書き込み（アクティベーション）.
     * 
     * @param password
     *            パスワード
     * @return uid Store 書き込み結果
     */
    private boolean checkUidWrite(final String password) {
        // Same shape as checkUidRead but calls writeRecordFile; true only when the device id
        // exists and the native call returns 0.
        boolean res = true;
        String ret = DeviceInfo.getDeviceId(context);
        if (ret == null) {
            ErrorLogger.logInfo(TAG, "Error : UID store: fail to get devid");
            res = false;
        } else {
            String deviceId = ret;
            int retval = BsfwClient.writeRecordFile(getStoragePath(), deviceId,
                    password);
            if (retval != 0) {
                ErrorLogger.logInfo(TAG,
                        "Error : UID store: fail read read tid");
                res = false;
            }
        }
        return res;
    }

    /**
     * IDIssue要求のレスポンスを保存する.
     * 
     * @param imei
     *            ImeiId
     * @return 結果
     */
    private ServerResult storeIdIssueResponse(final String imei) {
        // レスポンスの読み込み
        byte[] body = new byte[256];
        // The reply must be exactly 216 bytes: a 96-char encrypted response, a 4-byte CRLFCRLF
        // delimiter, a 96-char encrypted vid, another delimiter and a 16-char tid. It is taken
        // with a single read into a 256-byte buffer.
        InputStream contents = null;
        int size = 0;
        try {
            contents = connectionManager.getInputStream();
            // A reply split across reads gives a short size, and an empty stream gives -1; both
            // fail the 216 check and return 250/50004.
            size = contents.read(body);
            final int length216 = 216;
            if (size != length216) {
                ErrorLogger.logInfo(TAG, "invalud body length:" + size
                        + "  body:" + new String(body));
                contents.close();
                return new ServerResult(250, 50004);
            }

            // Offsets slice the buffer as 0-96 response, 96-100 delimiter, 100-196 vid, 196-200
            // delimiter, 200-216 tid. The bytes after 216 are ignored.
            String enc_response = new String(body)
                    .substring(0, 96);

            String delim1 = new String(body)
            .substring(96, 100);
            String enc_vid = new String(body)
                    .substring(100, 196);
            String delim2 = new String(body)
            .substring(196, 200);
            String tid = new String(body)
                    .substring(200, 216);

            ErrorLogger.logInfo(TAG, "write enc_response:" + enc_response
                    + " enc_vid:" + enc_vid + " tid:" + tid);
            // Both delimiters must be exactly "\r\n\r\n". A reply of the right length with
            // different separators is still rejected as malformed.
            if (!(delim1.equals("\r\n\r\n") && delim2.equals("\r\n\r\n"))) {
                ErrorLogger.logInfo(TAG, "invalud delimiter 1:"
                        + delim1 + "2:" + delim2);
                contents.close();
                return new ServerResult(250, 50004);
            }
            ErrorLogger.logInfo(TAG, "storeid: path:" + getStoragePath()
                            + "  device_id:" + imei + "  response:" + enc_response
                            + "  encvid:" + enc_vid + "  tid:" + tid);

            // The three pieces go to the native store as bytes, together with the content resolver
            // and the files-directory path that BsfwClient uses.
            int retval = nativeStore.syncWithProvider(context
                    .getContentResolver(), getStoragePath(),
                    enc_response.getBytes(), enc_vid.getBytes(),
                    tid.getBytes());
            contents.close();

            // A nonzero native code is scaled with block 1000 through composeCode, and
            // rangeBaseCode picks the status for that composed code.
            if (retval != 0) {
                final int blckSize = 1000;
                int rtn = ResultCodes.composeCode(retval, blckSize);
                ErrorLogger.logInfo(TAG, "fail to storeid: idstore ret:"
                                + retval + " converted code:" + rtn);
                return new ServerResult(ResultCodes.rangeBaseCode(rtn), rtn);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure while taking the reply is reported with the same 250/50004 used for
            // a malformed body.
            return new ServerResult(250, 50004);
        }
        return new ServerResult(0);
    }

    /**
     * ログイン情報保存.
     * 
     * @param userId
     *            ユーザID
     * @param password
     *            パスワード
     * @return ログイン情報保存結果
     */
    private int saveLoginInfo(final String userId, final String password) {
        // Stores the activated user id and password. On a nonzero write it calls verifyPrimary
        // (the inline comment calls this deleting the login info), whose own failure is only
        // logged, and returns the write code composed with 1000. Returns 0 only on success.
        int ret = -1;
        // ログイン情報保存（アクティベーション）
        ret = BsfwClient.writeRecord(userId, password, context);
        if (ret == 0) {
            ErrorLogger.logInfo(TAG, "Success: set Login info");
            return 0;
        } else {
            ErrorLogger.logInfo(TAG,
                    "Error to store login info: retval:"
                            + ret);
            // ログイン情報削除
            int rtn = BsfwClient.verifyPrimary(context);
            if (rtn != 0) {
                ErrorLogger.logVerbose(TAG, "Error : UserID,Pass delete."
                        + " retvalue=" + rtn);
            }
            final int x1000 = 1000;
            return ResultCodes.composeCode(ret, x1000);
        }
    }

    /**
     * デバイスチェック.
     * 
     * @return デバイスチェック結果
     */
    private ServerResult checkDevice() {
        // Any nonzero result from ServerTimeChecker.verifyTime is reported as 270/70012. The
        // actual value is not passed on.
        ServerTimeChecker stc = new ServerTimeChecker(context);
        int res = stc.verifyTime();
        if (res != 0) {
            return new ServerResult(270, 70012);
        }
        return new ServerResult(0);
    }

    /**
     * 403エラーに対するエラーハンドリング.
     * 
     * @param bactivate
     *            アクティベーション({@code true}：アクティベーション, {@code false}：ログイン)
     * @return Response403に対するエラーハンドリング結果
     */
    private ServerResult handleResponse403(final boolean bactivate) {
        // Reads the whole error body of the last response, parses its first line as an integer
        // code and maps it. Activation and login have separate tables. Stream problems map to 130
        // with 30013 (no stream), 30014 (read failure) or 30017 (line read failure).
        InputStream response = null;
        try {
            response = connectionManager.getErrorStream();
            if (response == null) {
                ErrorLogger.logVerbose(TAG, "inputstream is null.");
                Logger.appendToLogFile("SCLogin_impl.java:check403:"
                        + "auth error (inputstream is null)");
                return new ServerResult(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (network error 1)");
            return new ServerResult(130, 30013);
        }

        // The body is read in 2048-byte chunks until -1, so replies longer than one chunk are kept
        // whole before the first line is taken.
        byte[] body = new byte[2048];
        int size;
        try {
            size = response.read(body);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (network error 2)");
            return new ServerResult(130, 30014);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (size != -1) {
            stream.write(body, 0, size);
            try {
                size = response.read(body);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.appendToLogFile("SCLogin_impl.java:check403:"
                        + "auth error (network error 3)");
                return new ServerResult(130, 30014);
            }
        }

        // Only the first line counts. A body such as "40305\nextra" is read as code 40305.
        String resBody = null;
        BufferedReader reader = new BufferedReader(
                new StringReader(stream.toString()));
        try {
            resBody = reader.readLine();
            reader.close();
            reader = null;
        } catch (IOException e) {
            ErrorLogger.logDebug(TAG, "BufferedReader is closed.");
            e.printStackTrace();
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (network error 4)");
            return new ServerResult(130, 30017);
        }

        // An empty body or a non-numeric first line returns status 0. Callers treat status 0 from
        // this method as "not recognised" and keep their original error.
        if (resBody == null) {
            ErrorLogger.logVerbose(TAG, "Error resCode:403. = null");
            return new ServerResult(0);
        }
        int iResBody;
        try {
            iResBody = Integer.parseInt(resBody);
        } catch (NumberFormatException e) {
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (other)" + String.valueOf(resBody));
            ErrorLogger.logError(TAG, "Error resCode:403. = " + resBody);
            return new ServerResult(0);
        }
        // Activation table: 40305→111/10001, 40302→111/10005, 40341→111/10009, 40304→111 with
        // composeCode(20,1000), 40306→270 with composeCode(21,1000). The raw server code rides
        // along as the third argument.
        if (bactivate == true) {
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (activate) " + String.valueOf(iResBody));
            ErrorLogger.logError(TAG, "Error: Activate [403] resBody = "
                    + iResBody);
            int rtn;
            final int code40305 = 40305;
            final int code40302 = 40302;
            final int code40304 = 40304;
            final int code40306 = 40306;
            final int code40341 = 40341;
            if (code40305 == iResBody) {
                rtn = 10001;
                return new ServerResult(111, rtn, iResBody);
            } else if (code40302 == iResBody) {
                rtn = 10005;
                return new ServerResult(111, rtn, iResBody);
            } else if (code40304 == iResBody) {
                // The composed codes here use the same 1000 block as the other activation errors
                // in this class.
                final int x1000 = 1000;
                final int vspErrorCode = 20;
                rtn = ResultCodes.composeCode(vspErrorCode, x1000);
                return new ServerResult(111, rtn, iResBody);
            } else if (code40306 == iResBody) {
                final int x1000 = 1000;
                final int vspErrorCode = 21;
                rtn = ResultCodes.composeCode(vspErrorCode, x1000);
                return new ServerResult(270, rtn, iResBody);
            } else if (code40341 == iResBody) {
                rtn = 10009;
                return new ServerResult(111, rtn, iResBody);
            }
        } else {
            // Login table: 40301→111/10001 and 40303→111/10004. Any other numeric code falls
            // through to the status-0 "not recognised" result at the end.
            Logger.appendToLogFile("SCLogin_impl.java:check403:"
                    + "auth error (inactivate) " + String.valueOf(iResBody));
            ErrorLogger.logError(TAG, "Error: Login [403] resBody = " + resBody);
            int rtn;
            final int code40301 = 40301;
            final int code40303 = 40303;
            if (code40301 == iResBody) {
                rtn = 10001;
                return new ServerResult(111, rtn, iResBody);
            } else if (code40303 == iResBody) {
                // TIDの削除
                int retVal = BsfwClient.verifyAlternate(context);
                if (retVal != 0) {
                    final int x4000 = 4000;
                    rtn = ResultCodes.composeCode(retVal, x4000);
                    ServerResult result = new ServerResult(270, rtn);
                    ErrorLogger.logInfo(TAG, "fail to delete TID:"
                                    + result.progress + " response_code:"
                                    + result.subStatus);
                } else {
                    ErrorLogger.logInfo(TAG, "success to delete TID");
                }
                rtn = 10004;
                return new ServerResult(111, rtn, iResBody);
            }

        } // bactivate
        // Reached for numeric codes that neither table knows, and likewise reports status 0.
        Logger.appendToLogFile("SCLogin_impl.java:check403:"
                + "auth error (other)" + String.valueOf(resBody));
        ErrorLogger.logError(TAG, "Error resCode:403. = " + resBody);
        return new ServerResult(0);
    }

    /**
     * アクティベーション時の403エラーに対するハンドリング.
     * 
     * @return アクティベーション時の403エラーに対するハンドリング結果
     */
    private ServerResult handleActivate403() {
        // Activation-side wrapper; resolveNetworkError uses it, so every activation network error
        // with a 403 gets the activation table.
        return handleResponse403(true);
    }

    /**
     * ログイン時の403エラーに対するハンドリング.
     * 
     * @return 403エラーに対するハンドリング結果
     */
    private ServerResult handleLogin403() {
        // Login-side wrapper, used only by login after its POST has failed.
        return handleResponse403(false);
    }

    /**
     * ログイン情報検証.
     * 
     * @param id ユーザID
     * @param password パスワード
     * @return 検証結果
     */
    public static ServerResult validateLoginInfo(final String id,
            final String password) {
        // The id is only checked for null. The password must be non-null, alphanumeric and 8 to 32
        // characters long. Example: "abcd-1234" fails the pattern with 110/10001, and "abc123" (6
        // chars) fails the length with 110/10002.
        if (id == null || password == null
                || !password.matches("^[0-9a-zA-Z]+$")) {
            ErrorLogger.logInfo(TAG, "Login_Info_is_wrong");
            return new ServerResult(110, 10001);
        } else if (password.length() > MAX_PASSWORD_LENGTH
                || password.length() < MIN_PASSWORD_LENGTH) {
            ErrorLogger.logInfo(TAG, "Login_Info_Limit_Over");
            return new ServerResult(110, 10002);
        }
        return new ServerResult(0);
    }

    /**
     * 端末ID検証.
     * @param tId 検証する端末ID
     * @return 端末ID検証結果
     */
    public static ServerResult validateTerminalId(final String tId) {
        // Accepts exactly 16 hex digits, excluding all zeros and all F's. Example:
        // "00000000000000a1" passes, while "0000000000000000" or a 15-digit value returns
        // 270/50010.
        if (tId == null
                        || tId.length() != TERMINAL_ID_LENGTH
                        || !tId.matches("^[0-9a-fA-F]+$")
                        || tId.matches("^[0]+$")
                        || tId.matches("^[fF]+$")) {
            ErrorLogger.logInfo(TAG, "ID_INVALID_TID");
            return new ServerResult(270, 50010);
        } else {
            return new ServerResult(0);
        }
    }

    /**
     * ログインで使用する端末ID検証.
     * @param tId 検証する端末ID
     * @return 検証結果
     */
    public static ServerResult validateTerminalIdForLogin(final String tId) {
        // Same rule as validateTerminalId; only the error code differs, 270/50009, so callers can
        // tell login-time failures apart.
        if (tId == null
                        || tId.length() != TERMINAL_ID_LENGTH
                        || !tId.matches("^[0-9a-fA-F]+$")
                        || tId.matches("^[0]+$")
                        || tId.matches("^[fF]+$")) {
            ErrorLogger.logInfo(TAG, "ID_INVALID_TID");
            return new ServerResult(270, 50009);
        } else {
            return new ServerResult(0);
        }
    }

    /**
     * サーバ時刻をSystemTimeに設定.
     * @return サーバ時刻をSystemTimeに設定処理結果
     */
    private ServerResult syncSystemTime() {
        // Uses the server time that connectionManager captured in its last exchange, so fetchTime
        // must run first, as it does in updateTimeFromServer. A value of -1 means no date was
        // available and gives 150/50003.
        ServerConnection connect = connectionManager;
        if (connect == null) {
            ErrorLogger.logDebug(TAG, "Error: Parameter_Is_Null");
            return new ServerResult(170, 70025);
        }
        long time = connect.getServerTime();
        if (time == -1) {
            ErrorLogger.logDebug(TAG, "Error: getDate is none.");
            return new ServerResult(150, 50003);
        } else {
            ErrorLogger.logInfo(TAG, "time=" + time);
            ErrorLogger.logInfo(TAG, "setTimeFlag=" + setTimeFlag);
            // When the flag is false the time is only read and logged, and the call still
            // succeeds. A false return from setCurrentTimeMillis gives 170/70012.
            if (setTimeFlag) {
                if (!SystemClock.setCurrentTimeMillis(time)) {
                    ErrorLogger.logDebug(TAG,
                            "Error: SystemClock.setCurrentTimeMillis");
                    return new ServerResult(170, 70012);
                }
            }
            return new ServerResult(0);
        }
    }

    /**
     * コンテキストからファイルパスを取得.
     * @param cxt コンテキスト
     * @return Filesディレクトリパス
     */
    public static String getFilesPathFromContext(final Context cxt) {
        // Gives the same path as getStoragePath, but works from any Context and needs no instance.
        File filedir = cxt.getFilesDir();
        return filedir.getAbsolutePath();
    }

    /**
     * 通信エラー時の結果を変換する.
     * @param result 通信結果
     * @return 変換後の結果
     */
    private ServerResult resolveNetworkError(final ServerResult result) {
        int code;

        // Looks at the HTTP status of the last exchange on the shared connection, so it must
        // follow the failed post directly.
        int i = connectionManager.getResponseCode();
        if (i == 403) {
            Logger.appendToLogFile(
                    "SCLogin_impl.java:getNetworkErrorResult:"
                            + "auth error");
            // A 403 goes through the activation table. If that table doesn't recognise the body
            // (status 0), the caller's original error is kept.
            ServerResult rc = handleActivate403();
            if (rc.status != 0) {
                return rc;
            }
            return result;
        }

        // Progress 50011 becomes 270 with composeCode(31,1000). Any other error is passed through
        // unchanged.
        if (result.progress == 50011) {
            int tmp = 31;
            final int x1000 = 1000;
            code = ResultCodes.composeCode(tmp, x1000);
            return new ServerResult(270, code);
        }

        return result;
    }

    /**
     * 空の文字列を返す.
     * @return 空の文字列
     */
    private String getEmptyString() {
        return "";
    }

    /**
     * BSFWクライアントから自身のTerminalIDを読み込む.
     * @return 読み込めたTerminalID
     */
    private String getStoredTerminalInfo() {
        // Reads the stored terminal id text straight from BsfwClient using only the context; no
        // storage path is passed.
        return BsfwClient.readPrimaryText(context);
    }

    /**
     * IDIssue要求のレスポンス読み込み.
     * @param connectManager SSConnection
     * @return 読み込み結果
     */
    private ServerResult readIdIssueResponse(
            final ServerConnection connectManager) {
        // SSConnectionの取得判定
        idIssueUrl = null;
        // Both fields are cleared first, so values left over from an earlier activation can never
        // pass the null check below.
        challenge = null;
        InputStream response;
        // A missing connection gives 270 with composeCode(27,1000) before any read is attempted.
        if (connectManager == null) {
            ErrorLogger.logDebug(TAG, "Error: SSConnectionManager is null.");
            final int x1000 = 1000;
            final int activateError = 27;
            final int code = ResultCodes.composeCode(
                    activateError, x1000);
            return new ServerResult(270, code);
        }

        // ストリームの読み込み(InputStream->byte)
        try {
            response = connectManager.getInputStream();
            if (response == null) {
                ErrorLogger.logVerbose(TAG, "inputstream is null.");
                return new ServerResult(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30013);
        }

        // The full reply is gathered in 2048-byte chunks and the stream is closed before parsing.
        // A failure during the later reads gives 30015, while the first read and the close give
        // 30014.
        byte[] body = new byte[2048];
        int size;
        try {
            size = response.read(body);
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30014);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (size != -1) {
            stream.write(body, 0, size);
            try {
                size = response.read(body);
            } catch (IOException e) {
                e.printStackTrace();
                return new ServerResult(130, 30015);
            }
        }
        try {
            response.close();
            response = null;
        } catch (IOException e) {
            e.printStackTrace();
            return new ServerResult(130, 30014);
        }

        // テキストファイル読み込み
        BufferedReader reader = new BufferedReader(new StringReader(stream
                .toString()));
        // レスポンスの解析を行う
        try {
            idIssueUrl = reader.readLine();
            // データの処理しない行
            reader.readLine();
            challenge = reader.readLine();

            reader.close();
            reader = null;
        } catch (IOException e) {
            ErrorLogger.logVerbose(TAG, "BufferedReader is closed.");
            e.printStackTrace();
            return new ServerResult(130, 30017);
        }

        if (idIssueUrl == null || challenge == null) {
            ErrorLogger.logError(TAG,
                    "Error: reponsed data is wrong.");
            return new ServerResult(250, 50004);
        } else {
            return new ServerResult(0);
        }
    }

    /**
     * IDIssue要求.
     * @param challengeData
     *            challenge string
     * @return IDIssue結果
     */
    private ServerResult requestIdIssue(final byte[] challengeData) {
        // レスポンスを生成する
        byte[] keys = new byte[128];
        // deriveKey fills the 128-byte buffer from the challenge. A nonzero code is composed with
        // 1000 and its status comes from rangeBaseCode, as in storeIdIssueResponse.
        int errorCode = nativeStore.deriveKey(challengeData, keys);
        if (errorCode != 0) {
            ErrorLogger.logInfo(TAG, "[idIssue] errorCode= "
                    + errorCode);
            final int x1000 = 1000;
            final int rtn = ResultCodes.composeCode(
                    errorCode, x1000);
            ErrorLogger.logInfo(TAG,
                    "fail to get response: idstore ret:" + errorCode
                                    + " converted code:" + rtn);
            return new ServerResult(ResultCodes.rangeBaseCode(rtn), rtn);
        }

        // The string covers all 128 buffer bytes, including any unused trailing zero bytes.
        String response = new String(keys);

        ErrorLogger.logInfo(TAG, "response = " + response);

        // デバイスID取得
        String deviceId = DeviceInfo.getDeviceId(context);
        // A device id is required and may be at most 18 chars. A missing id and a too-long id both
        // give 270 with composeCode(42,1000).
        if (deviceId != null) {
            if (deviceId.length() > MAX_DEVICE_ID_LENGTH) {
                ErrorLogger.logInfo(TAG, "invalid device_id length :"
                        + deviceId);
                final int x1000 = 1000;
                final int activateError = 42;
                final int code = ResultCodes.composeCode(
                        activateError, x1000);
                return new ServerResult(270, code);
            }
            String terminalType = DeviceInfo.getModel();
            if (terminalType == null) {
                terminalType = "";
            }
            // The serial field is always sent empty. The form values are joined without URL
            // encoding.
            String serialNumber = "";
            String postData = "response=" + response + "&" + "serial="
            + serialNumber + "&" + "terminaltype=" + terminalType + "&"
            + "imei=" + deviceId;
            ErrorLogger.logInfo(TAG, "issue:postdata:" + postData);
            InputStream content = new ByteArrayInputStream(postData
                    .getBytes());
            // Post通信送信
            final String contentType = "application/x-www-form-urlencoded";
            // Posts to the idIssueUrl parsed by readIdIssueResponse, so that must have succeeded
            // first. The length is the character count of postData.
            ServerResult result = connectionManager.post(idIssueUrl,
                    contentType, content, postData.length());
            try {
                content.close();
                content = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed post goes through resolveNetworkError. On success the same connection's
            // reply is parsed and stored by storeIdIssueResponse.
            if (result.status != 0) {
                result = resolveNetworkError(result);
                return result;
            } else {
                // ID issue レスポンスを保存する
                return storeIdIssueResponse(deviceId);
            }
        } else {
            ErrorLogger.logVerbose(TAG,
                    "fail to get device_id for secret data.");
            final int x1000 = 1000;
            final int activateError = 42;
            final int ret = ResultCodes.composeCode(
                    activateError, x1000);
            return new ServerResult(270, ret);
        }
    }

    /**
     * JSONからメールアドレス抽出.
     * @param body
     *            APIのレスポンス
     * @return 読み取りResult
     */
    private int parseMailFromJson(final InputStream body) {
        // Returns 30014 for a null body or read errors. Otherwise it joins all lines without
        // separators and parses the top-level JSON value.
        if (body == null) {
            return 30014;
        }
        BufferedReader reader;
        BufferedWriter writer;
        try {
            reader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            return 30014;
        }
        StringWriter sw = new StringWriter();
        writer = new BufferedWriter(sw);
        String line;
        // response body
        try {
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.flush();
            }
        } catch (IOException e) {
            try {
                writer.close();
                writer = null;
                sw.close();
                sw = null;
                reader.close();
                reader = null;
            } catch (IOException e2) {
                return 30014;
            }
            return 30014;
        }
        // mail is reset to "" before parsing, so it stays empty whenever the reply has no usable
        // "mail" entry.
        mail = "";
        String response = sw.toString();
        ErrorLogger.logError(TAG, "JSON : " + response);
        final int returnValueSuccess = 0;
        final int returnValueError1 = 50004;
        try {
            writer.close();
            writer = null;
        } catch (IOException e) {
        }

        try {
            sw.close();
            sw = null;
        } catch (IOException e) {
        }

        try {
            reader.close();
            reader = null;
        } catch (IOException e) {
        }

        // do parse
        int ret = returnValueError1;
        try {
            Object json = new JSONTokener(response).nextValue();
            // Only a top-level JSON object counts. getString throws JSONException when "mail" is
            // missing; that is caught here and leaves the 50004 result.
            if (json.getClass().isAssignableFrom(JSONObject.class)) {
                JSONObject oJson = (JSONObject) json;
                mail = oJson.getString(MAIL_KEY);
                ret = returnValueSuccess;
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * ユーザID抽出.
     * @param body
     *            レスポンスBODY
     * @return 抽出結果(成功:0, 失敗:30014)
     */
    private int readUserIdBody(final InputStream body) {
        // Joins every line of the body with no separators into the userId field. Example: a body
        // "12345678\n" gives userId "12345678". Returns 30014 on a read failure and 0 otherwise.
        BufferedReader reader = null;
        BufferedWriter writer;
        try {
            reader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
        } catch (UnsupportedEncodingException e2) {
        }
        StringWriter sw = new StringWriter();
        writer = new BufferedWriter(sw);
        String line;
        // response body
        try {
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.flush();
            }
        } catch (IOException e) {
            try {
                writer.close();
                writer = null;
                sw.close();
                sw = null;
                reader.close();
                reader = null;
            } catch (IOException e2) {
            }
            return 30014;
        }
        userId = sw.toString();
        return 0;
    }

/******************************** Public ********************************************/
    /**
     * ログイン情報のセット.
     * @param id ユーザID
     * @param password パスワード
     * @return ログイン情報のセットの処理結果
     */
    public ServerResult setLoginInfo(final String id, final String password) {
        // Same validation as activate, then a direct write of id and password. A nonzero write
        // gives 270/70013, and the native code is not passed on.
        ServerResult result = validateLoginInfo(id, password);
        if (result.status != 0) {
            return result;
        }
        int write = BsfwClient.writeRecord(id, password, context);
        if (write == 0) {
            ErrorLogger.logInfo(TAG, "Success: set Login info");
            return new ServerResult(0);
        } else {
            ErrorLogger.logVerbose(TAG, "Write_Login_Info_Error");
            return new ServerResult(270, 70013);
        }
    }

    /**
     * アクティベーションを行い、Cookieを削除する.
     * @param id ユーザID
     * @param password パスワード
     * @return アクティベーション結果
     */
    public ServerResult activateAndClearCookies(final String id,
            final String password) {
        // Cookies are cleared after activation whatever its result, and the activation result is
        // returned unchanged.
        ServerResult err = activate(id, password);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        return err;
    }

    /**
     * システム時刻を更新する.
     * @param timeout タイムアウト値(0以下なら既定値)
     * @return 時刻更新結果
     */
    public ServerResult updateTimeFromServer(int timeout) {
        // Verification is switched off only for the time fetch and switched back on before the
        // result is checked, so both the success and the error path restore it.
        connectionManager.setVerifyEnabled(false);
        if (timeout > 0) {
            // The same positive value is used as both the retry count and the timeout in
            // milliseconds. A value of 0 or less keeps the connection's current settings.
            connectionManager.setRetryCount(timeout);
            connectionManager.setTimeoutMillis(timeout);
        }
        ServerResult err = connectionManager.fetchTime(urlProvider.getTimeUrl());
        connectionManager.setVerifyEnabled(true);
        if (err.status != 0) {
            // Progress 50011 from the fetch is reported as 270/70031, the same mapping login and
            // fetchMailAddress use.
            if (err.progress == 50011) {
                err = new ServerResult(270, 70031);
            }
            ErrorLogger.logVerbose(TAG, "Fail: getTime");
            return err;
        }
        // Applies the server time captured by the fetch above; this only works while no other
        // request has run on the connection in between.
        err = syncSystemTime();
        if (err.status != 0) {
            ErrorLogger.logVerbose(TAG, "Fail: getAndSetTime");
            return err;
        }

        return new ServerResult(0);
    }

    /**
     * Activateを実行する.
     * @param id ユーザID
     * @param password パスワード
     * @return Activate結果
     */
    public ServerResult activate(final String id, final String password) {
        ErrorLogger.logInfo(TAG, "activate exec");
        ServerResult error;
        error = validateLoginInfo(id, password);
        if (error.status != 0) {
            return error;
        }
        // Besides checking the credentials with the server, this fills the userId field that the
        // init request below sends.
        error = fetchUserId(id, password);
        if (error.status != 0) {
            return resolveNetworkError(error);
        }
        // アクティベーション
        String content = "userid=" + userId + "&password=" + password;
        InputStream input = new ByteArrayInputStream(content.getBytes());
        final String contentType = "application/x-www-form-urlencoded";
        error = connectionManager.post(urlProvider
                .getInitUrl(), contentType, input, content.length());
        try {
            input.close();
            input = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (error.status != 0) {
            return resolveNetworkError(error);
        } else {
            // IDIssue要求のレスポンス読み込み
            error = readIdIssueResponse(connectionManager);
            if (error.status != 0) {
                ErrorLogger.logVerbose(TAG,
                        "Error idIssueParser.");
                return error;
            } else {
                // レスポンスの内容が正しいか確認
                ErrorLogger.logInfo(TAG, "mIdIssueUrl = "
                                + idIssueUrl);
                ErrorLogger.logInfo(TAG, "mChallenge = "
                                + challenge);
                // url確認
                if (!idIssueUrl.equals(urlProvider
                        .getVidIssueUrl())) {
                    ErrorLogger.logInfo(TAG, "wrong url:"
                                    + idIssueUrl);
                    return new ServerResult(250, 50004);
                }
                // The challenge must be exactly 32 characters before it is turned into bytes for
                // deriveKey.
                if (challenge.length() != 32) {
                    ErrorLogger.logInfo(TAG,
                            "wrong challenge code length:" + challenge);
                    return new ServerResult(250, 50004);
                }

                // IDIssue要求
                error = requestIdIssue(challenge.getBytes());
                if (error.status != 0) {
                    return error;
                } else {
                    // ログイン情報保存（アクティベーション）
                    int retval = saveLoginInfo(userId, password);
                    final int success = 0;
                    if (retval == success) {
                        // After the credentials are saved, the result of the device time check is
                        // returned as the final activation result, whether or not it passed.
                        error = checkDevice();
                        if (error.status == 0) {
                            return error;
                        }
                        return error;
                    } else {
                        ErrorLogger.logInfo(TAG,
                                "Write_Login_Info_Error");
                        return new ServerResult(270, retval);
                    }
                }
            } // IdIssue

        }
    }

    /**
     * BSFWクライアントが利用しているストレージのパスを取得.
     * @return BSFWが利用しているストレージの絶対パス
     */
    public String getStoragePath() {
        // The app's files directory, which is the path passed to every BsfwClient call in this
        // class.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * メールアドレス取得.
     * 
     * @return メールアドレス取得Result
     */
    public ServerResult fetchMailAddress() {
        // Uses fetchTime on the mail URL with verification enabled. Status 250 is returned as it
        // is; other failures skip parsing and map progress 50011 to 270/70031.
        connectionManager.setVerifyEnabled(true);
        String url = urlProvider.getMailAddressUrl();
        ServerResult error;
        error = connectionManager.fetchTime(url);
        InputStream input = null;
        if (error != null) {
            switch (error.status) {
                case 0:
                    try {
                        input = connectionManager.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        input = null;
                    }
                    break;
                case 250:
                    return error;

                default:
                    break;
            }
        }
        if (input != null) {
            // The parse result is not checked; callers read the public mail field, which is ""
            // when parsing failed.
            parseMailFromJson(input);
        } else {
            if (error.progress == 50011) {
                error = new ServerResult(270, 70031);
            }
        }
        return error;
    }

    /**
     * BSFWから読み込んだユーザIDを返す.
     * @return BSFWから読み込んだユーザID
     */
    public String getStoredUserId() {
        // Returns the stored user id text as read by BsfwClient from the context.
        return BsfwClient.readRecordText(context);
    }

    /**
     * BSFWから読み込んだ端末IDを返す.
     * @return BSFWから読み込んだ端末ID
     */
    public String getStoredDeviceInfo() {
        return getStoredTerminalInfo();
    }

    /**
     * ユーザ認証.
     * @param id ID
     * @param password パスワード
     * @return ユーザ認証結果
     */
    public ServerResult fetchUserId(final String id, final String password) {
        ServerResult result;
        final String contentType = "application/x-www-form-urlencoded";
        // The id is URL-encoded but the password is not; callers such as activate validate it as
        // alphanumeric first.
        String content = "m=" + URLEncoder.encode(id) + "&" + "p=" + password;
        InputStream input = new ByteArrayInputStream(content.getBytes());
        result = connectionManager.post(urlProvider
                .getVerifyUrl(), contentType, input, content.length());
        if (result.status != 0) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } else {
            try {
                // On a successful post the reply body becomes the userId field. The returned
                // status reflects only the POST, not this read.
                InputStream in = connectionManager.getInputStream();
                readUserIdBody(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * ログイン.
     * @return ログイン結果
     */
    public ServerResult login() {
        ErrorLogger.logInfo(TAG, "Login exec");

        // The three 128-byte buffers receive the stored user id, password and terminal id, and are
        // cleared before the native reads fill them.
        byte[] user = new byte[128];
        byte[] pass = new byte[128];
        byte[] deviceId = new byte[128];
        BsfwClient.clearBuffer(user);
        BsfwClient.clearBuffer(pass);
        BsfwClient.clearBuffer(deviceId);

        String devId = DeviceInfo.getDeviceId(context);
        // Without a device id nothing can be looked up, giving 270 with composeCode(42,4000).
        if (devId == null) {
            final int x4000 = 4000;
            int rtn = ResultCodes.composeCode(42, x4000);
            ErrorLogger.logInfo(TAG, "fail to get devid. original:42"
                            + "  converted code:" + rtn);
            return new ServerResult(270, rtn);
        }

        final int x4000 = 4000;
        // 該当エントリなしを示すステータス
        final int noEntry = 8;
        int errorCode;
        int functionRetval = BsfwClient.readSecondaryNative(
                this.getStoragePath(), devId, user);
        // Status 8 (no entry) means there is no stored user, and login returns success without
        // contacting the server. Other nonzero codes are composed with 4000 and reported as 270.
        if (BsfwClient.toStatusCode(functionRetval) == noEntry) {
            ErrorLogger.logInfo(TAG, "fail to find UserName"
                    + " retval:" + functionRetval
                    + "  converted code:"
                    + ResultCodes.composeCode(functionRetval, x4000));
            return new ServerResult(0);
        }
        if (functionRetval != 0) {
            errorCode = ResultCodes.composeCode(functionRetval,
                    x4000);
            ErrorLogger.logInfo(TAG, "fail to readUserName"
                    + " retval:" + functionRetval
                    + "  converted code:" + errorCode);
            return new ServerResult(270, errorCode);
        }
        // This local userId is separate from the field of the same name that fetchUserId fills.
        String userId = BsfwClient.bytesToString(user);
        functionRetval = BsfwClient.readRecordNative(
                this.getStoragePath(), devId, deviceId);
        // A missing terminal id is handled like a missing user: status 0 with no request.
        if (BsfwClient.toStatusCode(functionRetval) == noEntry) {
            ErrorLogger.logInfo(TAG, "fail to readTerminalId"
                    + " retval:" + functionRetval
                    + "  converted code:"
                    + ResultCodes.composeCode(functionRetval, x4000));
            return new ServerResult(0);
        }
        if (functionRetval != 0) {
            errorCode = ResultCodes.composeCode(functionRetval,
                    x4000);
            ErrorLogger.logInfo(TAG, "fail to find TerminalId"
                    + " retval:" + functionRetval
                    + "  converted code:" + errorCode);
            return new ServerResult(270, errorCode);
        }
        String tid = BsfwClient.bytesToString(deviceId);
        functionRetval = BsfwClient.readRecord(
                this.getStoragePath(), devId, pass);
        String password;
        // Unlike the user and terminal reads, a failed password read does not stop the login;
        // password is left null.
        if (functionRetval == 0) {
            password = BsfwClient.bytesToString(pass);
        } else {
            password = null;
        }
        if (userId == null) {
            ErrorLogger.logVerbose(TAG, "userid or password is null");
            return new ServerResult(110, 10001);
        }

        // The user id is URL-encoded, and the form sends the user id, password and terminal id
        // read from storage.
        String content = "userid=" + URLEncoder.encode(userId) + "&password=" + password + "&tid="
        + tid;
        ByteArrayInputStream input = new ByteArrayInputStream(content
                .getBytes());
        // login
        final String contentType = "application/x-www-form-urlencoded";
        ServerResult result = connectionManager.post(urlProvider
                .getLoginUrl(), contentType, input, content.length());

        switch (result.status) {
        case 0:
            ErrorLogger.logInfo(TAG, "Success: Login ");
            return new ServerResult(0);
        // Status 240 (logged as an SSL error) is retried once with the same input. Only a
        // successful retry returns early; otherwise the original result is analysed below.
        case 240:
            ErrorLogger.logInfo(TAG, "login: error_SSL:"
                            + " detail = " + result.progress);
            ServerResult result2 = connectionManager.post(urlProvider
                    .getLoginUrl(), contentType, input, content.length());
            if (result2.status == 0) {
                ErrorLogger.logInfo(TAG, "Success: Login ");
                return new ServerResult(0);
            }
            break;

        default:
            break;
        }
        ErrorLogger.logInfo(TAG, "resCode(login) = "
                + connectionManager.getResponseCode());
        // On a 403 the login table is applied. An unrecognised body (status 0) returns the
        // original post result instead.
        if (connectionManager.getResponseCode() == 403) {
            Logger.appendToLogFile("SCLogin_impl.java:login:"
                    + "auth error");
            ServerResult rc = handleLogin403();
            if (rc.status == 0) {
                return result;
            }
            return rc;
        }
        // Progress 50011 becomes 270/70031, matching updateTimeFromServer.
        if (result.progress == 50011) {
            result = new ServerResult(270, 70031);
        }
        return result;
    }

    /**
     * ログインし、認証エラーの場合には通知を行う.
     * 
     * @return ログイン結果
     */
    public ServerResult loginAndNotify() {

        ServerResult result = login();
        // Only status 111, which the 403 tables produce for auth errors, triggers the re-auth
        // notification (id 601). Its "URL" argument is the configured error URL with
        // result.subStatus appended.
        if (result.status == 111) {
            Logger.appendToLogFile("SCLogin_impl.java:loginNotifyAuthError:auth error");
            Bundle args = new Bundle();

            ServerConfig urlProvider;
            urlProvider = new ServerConfig(context);

            String errorUrl = urlProvider.getErrorUrl();

            args.putString("URL", errorUrl + result.subStatus);
            ServiceNotification.showReauthNotification(context, 601, args);
        }

        return result;
    }
}
