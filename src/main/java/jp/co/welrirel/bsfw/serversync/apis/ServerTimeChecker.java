/*
 * Verifies the device clock against a server and keeps the verified result in native records under
 * the app's files directory. verifyTime first asks the native verifier whether the stored record
 * is still valid. Only if it is not does it run a three-step handshake: stored credentials are
 * posted to the check-time URL, a response derived from the returned 32-character challenge is
 * posted to the phase-1 URL, and the local uptime, encrypted with the returned session key, is
 * posted to the phase-2 URL. The 128-byte time reply is then stored natively and the check is
 * repeated. Each reply is parsed into the shared fields mNextUrl and mReplyCode, so every parse
 * must directly follow its own post. Failures travel as ProgressState status and progress values,
 * and verifyTime returns the progress as its int code.
 */
package jp.co.welrirel.bsfw.serversync.apis;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.serversync.DeviceInfo;
import jp.co.welrirel.bsfw.serversync.ProgressState;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.ServerConnection;
import jp.co.welrirel.bsfw.serversync.LoginHandler;
import jp.co.welrirel.bsfw.utils.ErrorLogger;
import app.log.Logger;

/**
 * ServerTimeChecker.java
 *
 * this class does server connection, obtains the time from server
 * and stores it for local time verification.
 *
 */
public class ServerTimeChecker {
    private static final String LOG_TAG = "SCCheckTime";

    /**
     * Compared against elapsed wall-clock seconds in performHandshake, not against a number of
     * attempts. A handshake whose final reply arrives more than 8 seconds after the local time was
     * captured fails with (230, 30014).
     */
    private static final int    MAX_RETRY_COUNT = 8;  // 8 sec.

    /**
     * Instance used for key derivation, uptime encryption and storing the verified time; verify
     * and clear go through its static methods instead.
     */
    private NativeTimeChecker mNativeChecker=new NativeTimeChecker();
    /**
     * Supplies the device id and the files directory; the no-argument constructor leaves this, the
     * connection and the URL provider null.
     */
    private Context mContext;
    private ServerConfig mUrlProvider;
    private ServerConnection mConnectionManager;

    /**
     * First line of the most recent reply body, written by parseUrlAndReply and read by
     * performHandshake; reset to null at the start of every parse.
     */
    private String              mNextUrl = null;
    /**
     * Third line of the most recent reply body: the 32-character challenge after the first post,
     * the session key after the second.
     */
    private String              mReplyCode = null;

    public static final int     RESULT_OK                       =   (0);
    public static final int     TIMEOUT_10000                   = 10000;
    public static final int     TIMEOUT_40000                   = 40000;
    public static final int     TIMEOUT_52000                   = 52000;
    public static final int     TIMEOUT_62000                   = 62000;
    public static final int     TIMEOUT_72000                   = 72000;


    /**
     * constructor.
     * @param param The context of caller.
     */
    public ServerTimeChecker(Context param) {
        super();
        this.mContext = param;
        this.mConnectionManager = new ServerConnection(param);
        this.mUrlProvider = new ServerConfig(param);
        CookieManager.getInstance();
    }

    /**
     * default constructor.
     */
    public ServerTimeChecker() {
        super();
    }

    /**
     * check server time with vefiry jni.
     * @return the error code or 0.
     */
    private int checkServerTime() {
        int checkResult = 0;

        // Both values are whole seconds: wall-clock time and boot-relative elapsed time, so 5999
        // ms becomes 5.
        long currentEpochTime = (System.currentTimeMillis() / 1000L);
        long currentUptime = (SystemClock.elapsedRealtime() / 1000L);
        String deviceId = DeviceInfo.getDeviceId(mContext);
        // A missing device id gives composeCode(42, 2000), the same code performHandshake uses for
        // this case.
        if (null == deviceId) {
            return ResultCodes.composeCode(42, 2000);
        }

        // Runs under the BsfwClient class lock shared with clear and store, so record access is
        // serialised; 0 means the stored record passed.
        checkResult = NativeTimeChecker.verifyServerTime(
                getFilesDirPath(),
                deviceId,
                currentEpochTime, currentUptime);
        if (0 != checkResult) {
            // A nonzero native result is folded into a result code with base 2000 before being
            // returned.
            int code = ResultCodes.composeCode(
                    checkResult, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to SCCheckTimeJNI.check"
                    + " retval:" + checkResult
                    + "  converted code:" + code);
            return code;
        }
        return checkResult;
    }

    /**
     * receive authentication result.
     */
    private ProgressState handle403Response() {
        // make sure http connection and obtain its responce
        InputStream instream;
        // Reads the body of the failed request through the error stream; a null stream or an
        // IOException here gives (130, 30013).
        try {
            instream = mConnectionManager.getErrorStream();
            if (instream == null) {
                ErrorLogger.logVerbose(LOG_TAG, "inputstream is null.");
                Logger.appendToLogFile("SCCheckTime.java:check403:auth error (inputstream is null)");
                return new ProgressState(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (network error 1)");
            return new ProgressState(130, 30013);
        }

        // The body is accumulated in 2048-byte chunks until read returns -1; a failure on any read
        // gives (130, 30014).
        byte[] data = new byte[2048];
        int len;
        try {
            len = instream.read(data);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (network error 2)");
            return new ProgressState(130, 30014);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (len != -1) {
            content.write(data, 0, len);
            try {
                len = instream .read(data);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.appendToLogFile("SCCheckTime.java:check403:auth error (network error 3)");
                return new ProgressState(130, 30014);
            }
        }
        // Only the first line of the body is examined.
        BufferedReader bufferedReader = new BufferedReader(new StringReader(content.toString()));
        String result;
        try {
            result = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException ex) {
            ErrorLogger.logDebug(LOG_TAG, "BufferedReader is closed.");
            ex.printStackTrace();
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (network error 4)");
            return new ProgressState(130, 30017);
        }
        // An empty body yields status 0, which postMessage treats as an unrecognised 403 and
        // answers by returning the original failure.
        if (result == null) {
            ErrorLogger.logVerbose(LOG_TAG, "Error resCode:403. = null");
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (other403)");
            return new ProgressState(0);
        }

        // A first line that is not a number is treated as an unrecognised 403.
        int resCode = 0;
        // If the first line is not numeric, resCode stays 0 and matches no known case below.
        try {
            resCode = Integer.parseInt(result);
        } catch (NumberFormatException e) {
            ErrorLogger.logVerbose(LOG_TAG, "403 body is not numeric.");
        }
        ErrorLogger.logInfo(LOG_TAG, "Error: Login [403] resBody = " + result);

        // analyze response code.
        if (40301 == resCode) {
            // 40301 only logs; it falls through to the generic status-0 result at the end.
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (40301)");
        } else if (40303 == resCode) {
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (40303)");
            // Every recognised code gives status 111 and carries the server code as the third
            // value; 40303 and 40305 use fixed progress values, while 40304 and 40306 use
            // composeCode with 20 and 21.
            return new ProgressState(111,
                                     10004,
                                     resCode);
        } else if (40304 == resCode) {
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (40304)");
            return new ProgressState(111,
                                     ResultCodes.composeCode(20, 2000),
                                     resCode);
        } else if (40305 == resCode) {
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (40305)");
            return new ProgressState(111,
                                     10001,
                                     resCode);
        } else if (40306 == resCode) {
            Logger.appendToLogFile("SCCheckTime.java:check403:auth error (40306)");
            return new ProgressState(111,
                                     ResultCodes.composeCode(21, 2000),
                                     resCode);
        }

        Logger.appendToLogFile("SCCheckTime.java:check403:auth error (other)" + result);
        ErrorLogger.logInfo(LOG_TAG, "Error resCode:403. = " + result);
        // Status 0 signals "not recognised", so the caller keeps its own failure state.
        return new ProgressState(0);
    }

    public static int truncateToSecond(final int msec) {
        // Integer division drops the sub-second part: 12345 becomes 12 and then 12000, and -1500
        // becomes -1000 because the division truncates toward zero.
        return msec / 1000 * 1000;
    }

    /**
     * gets the files dir path.
     *
     * @return the file dir path of local device.
     */
    private String getFilesDirPath() {
        // All native records for credentials and verified time are read from and written to this
        // directory.
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * get uptime of the device running a Linux kernel
     *
     * @return On success, the uptime, or -1 on failure.
     */
    public static long readUptimeSeconds() {
        // Parses the first field of /proc/uptime up to its first '.'; for example, "3521.47
        // 7012.33" gives 3521. It returns -1 if the file cannot be opened or read.
        long uptimeInSeconds = -1;

        FileInputStream fis;
        try {
            fis = new FileInputStream("/proc/uptime");
            InputStreamReader isr = new InputStreamReader(fis);
            char[] buf = new char[255];

            try {
                int len = isr.read(buf);
                buf[len] = 0;

                String uptime = new String(buf);
                int idx = uptime.indexOf('.');
                uptimeInSeconds = Long.parseLong(uptime.substring(0, idx));
                ErrorLogger.logInfo(LOG_TAG, "uptime sec:" + uptimeInSeconds);

                isr.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                uptimeInSeconds = -1;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return uptimeInSeconds;
    }

    /**
     * check url and response code.
     */
    private ProgressState parseUrlAndReply(ServerConnection connectionManager) {

        // Cleared first so that a failed parse never leaves values from the previous phase for
        // performHandshake to use.
        mNextUrl = null;
        mReplyCode = null;

        // A null connection gives status 270 with composeCode(27, 2000).
        if (connectionManager == null) {
            ErrorLogger.logDebug(LOG_TAG, "Error: SSConnectionManager is null.");
            return new ProgressState(270,
                                     ResultCodes.composeCode(27, 2000));
        }

        // make sure http connection and obtain its responce
        InputStream instream;
        try {
            instream = connectionManager.getInputStream();
            if (instream == null) {
                ErrorLogger.logVerbose(LOG_TAG, "inputstream is null.");
                return new ProgressState(130, 30013);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ProgressState(130, 30013);
        }

        // A failure on the first read gives 30014, on a later read 30015, and on close 30014, each
        // with status 130.
        byte[] data = new byte[2048];
        int len;
        try {
            len = instream.read(data);
        } catch (IOException e) {
            e.printStackTrace();
            return new ProgressState(130, 30014);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (len != -1) {
            content.write(data, 0, len);
            try {
                len = instream.read(data);
            } catch (IOException e) {
                e.printStackTrace();
                return new ProgressState(130, 30015);
            }
        }
        try {
            instream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
            return new ProgressState(130, 30014);
        }

        BufferedReader bufferedReader
                = new BufferedReader(new StringReader(content.toString()));
        try {
            mNextUrl = bufferedReader.readLine();
            bufferedReader.readLine();
            mReplyCode = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException ex) {
            ErrorLogger.logVerbose(LOG_TAG, "BufferedReader is closed.");
            ex.printStackTrace();
            return new ProgressState(130, 30017);
        }

        if (mNextUrl == null || mReplyCode == null) {
            ErrorLogger.logInfo(LOG_TAG, "Error: reponsed data is wrong.");
            return new ProgressState(250, 50004);
        }

            return new ProgressState(0);
    }

    /**
     * Posts the message as a byte stream and closes it. If the post fails with HTTP 403, the error
     * body is examined: a recognised auth code replaces the result, otherwise the original failure
     * is kept. A failure whose progress is 50011 is remapped to (270, composeCode(31, 2000)).
     */
    private ProgressState postMessage(final String message,
                                                   final String url,
                                                   final String contentType) {
        ProgressState pstate;
        InputStream writerStream = new ByteArrayInputStream(message.getBytes());

        pstate = mConnectionManager.post(
                url, contentType, writerStream, message.length());
        try {
            writerStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (pstate.status != 0) {
            // check authentication error
            if (mConnectionManager.getResponseCode() == 403) {
                ProgressState authResult;
                authResult = handle403Response();
                // Status 0 from handle403Response means the body held no recognised code.
                if (authResult.status == 0) {
                    return pstate;
                } else {
                    return authResult;
                }
            } else if (pstate.progress == 50011) {
                pstate = new ProgressState(270,
                        ResultCodes.composeCode(31, 2000));
            }
        }
        return pstate;
    }

    /**
     * do challenge-response handshaking.
     */
    private ProgressState performHandshake() {
        long localUptimeSec;
        long localEpochTimeMsec;

        // Three 128-byte buffers are cleared and then filled by the native record reads below.
        byte[] userName = new byte[128];
        byte[] password = new byte[128];
        byte[] terminalId = new byte[128];

        BsfwClient.clearBuffer(userName);
        BsfwClient.clearBuffer(password);
        BsfwClient.clearBuffer(terminalId);

        String deviceId = DeviceInfo.getDeviceId(mContext);
        if (null == deviceId) {
            return new ProgressState(270,
                                     ResultCodes.composeCode(42, 2000));
        }

        int retval;
        int code;
        // Records are read in the order user name, password, terminal id. Any nonzero result stops
        // the handshake with status 270 and composeCode(retval, 2000).
        retval = BsfwClient.readSecondaryNative(
                getFilesDirPath(), deviceId, userName);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.readUserName"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(270,
                                     code);
        }
        retval = BsfwClient.readRecord(
                getFilesDirPath(), deviceId, password);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.readPassword"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(270,
                                     code);
        }
        retval = BsfwClient.readRecordNative(
                getFilesDirPath(), deviceId, terminalId);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.readTerminalId"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(270,
                                     code);
        }

        String strUserName = BsfwClient.bytesToString(userName);
        String strPassword = BsfwClient.bytesToString(password);
        String strTerminalId = BsfwClient.bytesToString(terminalId);

        ProgressState pstate;
        // check user's name and password
        pstate = LoginHandler.validateLoginInfo(strUserName, strPassword);
        if (pstate.status != 0) {
            ErrorLogger.logInfo(LOG_TAG, "invalid user info"
                    + " userid:" + strUserName);
            return pstate;
        }

        // Form body for the first post to the check-time URL; the copy with the password replaced
        // by asterisks is the one written to the log.
        String postString = "userid=" + URLEncoder.encode(strUserName) + '&'
                + "password=" + strPassword + '&'
                + "tid=" + strTerminalId;
        // the password is masked in log output
        String maskedPostString = "userid=" + strUserName + '&'
                + "password=****" + '&'
                + "tid=" + strTerminalId;
        ErrorLogger.logInfo(LOG_TAG, "post:" + maskedPostString);

        // POST request
        pstate = postMessage(postString,
                mUrlProvider.getCheckTimeUrl(),
                "application/x-www-form-urlencoded");
        if (pstate.status != 0) {
            ErrorLogger.logInfo(LOG_TAG, "fail to send message0:"
                    + maskedPostString);
            return pstate;
        }

        // receive reply and next URL
        pstate = parseUrlAndReply(mConnectionManager);
        if (pstate.status !=  0) {
            ErrorLogger.logInfo(LOG_TAG, "fail to parse Url and Reply message.");
            return pstate;
        }
        ErrorLogger.logInfo(LOG_TAG, "mNextUrl = " + mNextUrl);
        ErrorLogger.logInfo(LOG_TAG, "mReplyCode(challenge code) = "
                + mReplyCode);

        // check next URL
        if (!mNextUrl.equals(mUrlProvider.getStimePhase1Url())) {
            // wrong url
            ErrorLogger.logInfo(LOG_TAG, "wrong url at phase1:" + mNextUrl);
            // The reply must name the configured phase-1 URL; any other URL ends the handshake
            // with (250, 50004).
            return new ProgressState(250, 50004);
        }

        // check challenge code
        if (mReplyCode.length() != 32) {
            // The challenge must be exactly 32 characters long.
            ErrorLogger.logInfo(LOG_TAG,
                    "wrong challenge code length:" + mReplyCode);
            return new ProgressState(250, 50004);
        }

        // make response image of challenge code
        byte[] response = new byte[128];

        // The challenge bytes are turned into a 128-byte response. On failure the status comes
        // from rangeBaseCode(code) rather than a fixed 270.
        retval = mNativeChecker.deriveKey(mReplyCode.getBytes(), response);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.getResponse"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(ResultCodes.rangeBaseCode(code),
                                     code);
        }
        // The whole 128-byte buffer is converted with the platform default charset and sent as the
        // response field.
        String replyString = "response=" + new String(response);
        ErrorLogger.logInfo(LOG_TAG, "response code from jni:" + replyString);

        // POST response code
        pstate = postMessage(replyString, mNextUrl,
                "application/x-www-form-urlencoded");
        if (pstate.status != 0) {
            ErrorLogger.logInfo(LOG_TAG, "fail to post");
            return pstate;
        }

        // receive reply and next URL
        pstate = parseUrlAndReply(mConnectionManager);
        if (pstate.status != 0) {
            ErrorLogger.logInfo(LOG_TAG, "Error parseUrlAndReply.");
            return pstate;
        }
        // mReplyCode now holds the session key; only its length is logged.
        ErrorLogger.logInfo(LOG_TAG, "mNextUrl = " + mNextUrl);
        ErrorLogger.logInfo(LOG_TAG, "mReplyCode(server response code: "
                + "session key) received, length:" + mReplyCode.length());

        // check next URL
        if (!mNextUrl.equals(mUrlProvider.getStimePhase2Url())) {
            // wrong url
            ErrorLogger.logInfo(LOG_TAG, "wrong url at phase2:" + mNextUrl);
            return new ProgressState(250, 50004);
        }

        // encrypt local time of device
        byte[] encryptedLocalTime = new byte[64];
        // Both values are whole seconds. localEpochTimeMsec later bounds the elapsed-time check
        // and is stored together with the server data.
        localUptimeSec = SystemClock.elapsedRealtime() / 1000L;
        localEpochTimeMsec = System.currentTimeMillis() / 1000L;

        // The local uptime is encrypted with the session key into a 64-byte buffer; a failure
        // gives status 270.
        retval = mNativeChecker.encryptUptime(mReplyCode.getBytes() , localUptimeSec,
                                                              encryptedLocalTime);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.getEncUpTime"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(270,
                                     code);
        }
        String localTimeString = "ut=" + new String(encryptedLocalTime);
        ErrorLogger.logInfo(LOG_TAG, "encrypted local time:" + localTimeString);

        // POST encrypted data
        pstate = postMessage(localTimeString, mNextUrl,
                "application/x-www-form-urlencoded");
        if (pstate.status != 0) {
            ErrorLogger.logInfo(LOG_TAG, "fail to send message");
            return pstate;
        }

        // receive time data
        byte[] serverEpochTime = new byte[128];
        // A single read must return exactly 128 bytes; any other count, including -1 for an empty
        // body, gives (250, 50004).
        try {
            InputStream is = mConnectionManager.getInputStream();
            int timeLen = is.read(serverEpochTime, 0, 128);
            if (timeLen != 128) {
                ErrorLogger.logInfo(LOG_TAG,
                        "verified data length is wrong. len:" + timeLen
                        + "  data:" + new String(serverEpochTime));
                return new ProgressState(250, 50004);
            }
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            ErrorLogger.logInfo(LOG_TAG, "fail to read or close inputstream");
            return new ProgressState(270, 30014);
        }
        ErrorLogger.logInfo(LOG_TAG,
                "time code from server:" + new String(serverEpochTime));

        // check elapsed connection time
        long diff = (System.currentTimeMillis() / 1000L) - localEpochTimeMsec;
        // For example, if the local time was captured at second T and the reply check runs at T+9,
        // then 9 > 8 and the handshake fails, while T+8 passes.
        if (diff > MAX_RETRY_COUNT) {
            ErrorLogger.logDebug(LOG_TAG,
                    "connection took " + diff + " sec.");
            return new ProgressState(230, 30014);
        }
        ErrorLogger.logError(LOG_TAG, "connection took " + diff + " sec.");

        // Stores the server data with the local epoch and uptime captured before the third post,
        // under the BsfwClient class lock. On failure the status comes from rangeBaseCode.
        retval = mNativeChecker.storeVerifiedTime(
                getFilesDirPath(), deviceId, serverEpochTime,
                localEpochTimeMsec, localUptimeSec);
        if (0 != retval) {
            code = ResultCodes.composeCode(
                    retval, 2000);
            ErrorLogger.logInfo(LOG_TAG, "fail to mNative.store"
                    + " retval:" + retval
                    + "  converted code:" + code);
            return new ProgressState(ResultCodes.rangeBaseCode(code),
                                     code);
        }

        return new ProgressState(0);
    }

    /**
     * this method check current time and do verify process if fails.
     *
     * @return result code.
     */
    public int verifyTime() {
        // The handshake runs only when the first check fails. After a successful handshake the
        // second check's result is returned, and it may still be nonzero; a failed handshake
        // returns its progress value.
        int code;
        code = checkServerTime();
        if (0 != code) {
            ProgressState result = performHandshake();
            if (result.status == 0) {
                code = checkServerTime();
            } else {
                code = result.progress;
            }
        }
        return code;
    }

    /**
     * check time without challenge-response handshaking.
     *
     * @return result code.
     */
    public int checkTime() {
        // Checks only the stored record and never touches the network.
        return checkServerTime();
    }

    /**
     * clear verified time.
     * @return result code.
     */
    public int clearVerifiedTime() {
        // Success returns 0; a nonzero native result uses base 3000 rather than the 2000 used
        // elsewhere in this class.
        int code = 0;

        int ret = NativeTimeChecker.clearVerifiedTimeNative(getFilesDirPath());
        if (0 != ret) {
            code = ResultCodes.composeCode(
                    ret, 3000);
            ErrorLogger.logInfo(LOG_TAG, "fail to clear verified time"
                    + " jniret:" + ret
                    + " error code:" + code);
        } else {
            ErrorLogger.logInfo(LOG_TAG, "success to clear verifed time"
                    + " jniret:" + ret
                    + " error code:" + code);
        }

        return code;
    }
}
