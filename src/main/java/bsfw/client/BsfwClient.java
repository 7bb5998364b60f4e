package bsfw.client;

import android.content.ContentResolver;
import android.content.Context;

import jp.co.welrirel.bsfw.jni.E;
import jp.co.welrirel.bsfw.serversync.DeviceInfo;
import jp.co.welrirel.bsfw.serversync.apis.ResultCodes;
import jp.co.welrirel.bsfw.utils.SyncInitializer;

/**
 * Wrapper around the native functions of {@link E}.<br>
 * <br>
 *
 *
 */
public class BsfwClient {

    public final static int CODE_100 = 100;
    public final static int CODE_200 = 200;
    public final static int CODE_300 = 300;
    public final static int CODE_400 = 400;

    /** Context used when none is passed */
    private static Context appContext = null;

    /**
     * These buffers are sized 33 and 17 and are not read in this class.
     */
    private byte[] idBuffer = new byte[33];
    private byte[] keyBuffer = new byte[17];

    private E jniBridge;

    static {
        // This runs once, when the class is loaded, before any constructor or static method.
        SyncInitializer.initSync();
    }

    /** Simple Constructor. */
    public BsfwClient() {
        jniBridge = new E();
    }

    /**
     * バイト配列を文字列に変換<br>
     * <br>
     * @param src
     *            inputs
     * @return
     *  String extracted from input up to the first zero byte, or null if empty
     */
    public static String bytesToString(byte[] src) {
        // Each byte is cast straight to a char, so 0x41 gives 'A'. Bytes from 0x80 up become chars
        // from 0xFF80 up.
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < src.length; i++) {
            if (src[i] == (byte) 0x00) {
                break;
            }
            buffer.append((char) src[i]);
        }
        String tmp = buffer.toString();
        // A buffer whose first byte is zero, or an empty array, yields null rather than an empty
        // string.
        return (tmp.length() == 0 ? null : tmp);
    }


    /**
     * Runs both native reads in turn and returns a composed result code.
     * @param context
     *   application context
     * @return
     *   0 on success, -1 without any context, otherwise a composed error code
     */
    public static synchronized int queryStatus(Context context) {

        // A passed context takes precedence over the one stored by setContext.
        if (context == null && appContext == null) {
            return -1;
        }
        if(null == context) {
            context = appContext;
        }

        byte[] plainText = new byte[128];
        clearBuffer(plainText);

        String id_String = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(id_String == null) {
            // A missing device id is reported as code 42 through composeCode.
            return ResultCodes.composeCode(42, 0);
        }

        // The secondary read runs first, and its failure stops before the record read.
        int result2 = readSecondaryNative(context.getFilesDir().getAbsolutePath(), id_String, plainText);
        if (result2 != 0) {
            return ResultCodes.composeCode(result2, 0);
        }

        // The buffer is zeroed between the reads so that no bytes from the first read remain.
        clearBuffer(plainText);
        int result = readRecordNative(context.getFilesDir().getAbsolutePath(), id_String, plainText);

        if (result != 0) {
            return ResultCodes.composeCode(result, 0);
        }

        return 0;

    }


    /**
     * Clear byte buffer with zero values.
     *
     * @param buffer
     *            The buffer to clear.
     */
    public static void clearBuffer(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0x00;
        }
    }


    /**
     * Runs two native steps in turn; returns 42 without an id.
     */
    public static synchronized int verifyPrimary(Context context) {

        String id_String = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(id_String == null) {
            return 42;
        }

        int result = 0;

        // Both checks must return 0, and the first nonzero result is returned unchanged.
        result = verifyLegacyNative(context.getFilesDir().getAbsolutePath(), id_String);
        if(result != 0) {
            return result;
        }

        result = verifyPrimaryNative(context.getFilesDir().getAbsolutePath(), id_String);

        if(result != 0) {
            return result;
        }

        return result;

    }

    /**
     * Native call with the files path and the device id.
     */
    public static synchronized int verifyPrimaryNative(String srcPath, String phoneId) {
        return E.a4(srcPath, phoneId);
    }

    /**
     * Runs one native step; returns 42 without an id.
     */
    public static synchronized int verifyAlternate(Context context) {
        String id_String = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(id_String == null) {
            return 42;
        }
        return verifyAlternateNative(context.getFilesDir().getAbsolutePath(), id_String);
    }

    /**
     * Native call with the files path and the device id.
     */
    public static synchronized int verifyAlternateNative(String srcPath, String phoneId) {

        return E.a5(srcPath, phoneId);
    }

    /**
     * Native call with the files path and the device id.
     */
    public static synchronized int verifyLegacyNative(String srcPath, String phoneId) {

        return E.a3(srcPath, phoneId);
    }

    /**
     * Returns the remainder of the given value divided by 100.
     */
    public static int toStatusCode(int result) {
        // Examples: 1234 gives 34, and -150 gives -50, because Java keeps the sign of the
        // dividend.
        return result % 100;
    }

    /**
     * File Read<br>
     * <br>
     * Native read into the given buffer.<br>
     * @return
     *   result code
     */
    public static synchronized int readRecord(String srcPath, String phoneId, byte[] result) {

        return E.a1(srcPath, phoneId, result);

    }

    /**
     * File Read<br>
     * <br>
     * @param context
     *            application context
     * @return
     *   the text read, or null on failure
     */
    public static String readRecordText(Context context) {

        // With neither a passed context nor a stored one, null is returned before any native call.
        if (context == null && appContext == null) {
            return null;
        }
        if(null == context) {
            context = appContext;
        }

        byte[] plainText = new byte[128];
        clearBuffer(plainText);

        String phoneId = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(phoneId == null) {
            return null;
        }

        int result = readRecord(context.getFilesDir().getAbsolutePath(), phoneId, plainText);

        if(result != 0) {
            return null;
        }

        // On success, the text ends at the first zero byte of the 128-byte buffer.
        return bytesToString(plainText);

    }

    /**
     * File Read
     * - native read into the given buffer
     * @param srcPath
     *            id src path
     * @param phoneId
     *            formatted id
     * @param result
     *            processed result
     * @return
     *  The result of the operation.
     */
    public static synchronized int readRecordNative(String srcPath, String phoneId, byte[] result) {

        return E.a2(srcPath, phoneId, result);
    }


    /**
     * File Read
     * @return the text read, or null on failure
     */
    public static String readSecondaryText(Context context) {


        if (context == null && appContext == null) {
            return null;
        }
        if(null == context) {
            context = appContext;
        }

        byte[] plainText = new byte[128];
        clearBuffer(plainText);

        String phoneId = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(phoneId == null) {
            return null;
        }

        int result = readRecordNative(context.getFilesDir().getAbsolutePath(), phoneId, plainText);

        if(result != 0) {
            return null;
        }

        return BsfwClient.bytesToString(plainText);

    } // readSecondaryText()

    /**
     * File Read
     * - native read into the given buffer
     */
    public static synchronized int readSecondaryNative(String srcPath, String phoneId, byte[] result) {

        return E.a0(srcPath, phoneId, result);

    }

    /**
     * File Read
     * @return the text read, or null on failure
     */
    public static String readPrimaryText(Context context) {

        if (context == null && appContext == null) {
            return null;
        }
        if(null == context) {
            context = appContext;
        }

        byte[] plainText = new byte[128];
        clearBuffer(plainText);

        String phoneId = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(phoneId == null) {
            return null;
        }

        int result = readSecondaryNative(context.getFilesDir().getAbsolutePath(), phoneId, plainText);

        if(result != 0) {
            return null;
        }

        return BsfwClient.bytesToString(plainText);

    } // readPrimaryText()

    /**
     * Stores the context used when none is passed.
     * @param context the context to set.
     */
    public static void setContext(Context context) {
        // This is static, so one context is shared by every caller until clearContext.
        BsfwClient.appContext = context;
    }

    /**
     * ファイルWrite<br>
     * <br>
     * Runs two native writes in turn; returns 42 without an id.<br>
     *
     * @param message
     *            String data
     * @param messageSecurity
     *            String data for the second write
     * @param context
     *            application context
     *
     */
    public static synchronized int writeRecord(String message, String messageSecurity, Context context) {
        String id_String = DeviceInfo.getDeviceId(context);
        // 不正か正しい Id　をチェック
        if(id_String == null) {
            return 42;
        }

        int result = 0;

        // The second write runs only if the first returns 0, so a failure leaves just the first
        // write done.
        result = writeRecordFile(context.getFilesDir().getAbsolutePath(), id_String, message);
        if(result != 0) {
            return result;
        }

        result = writeRecordNative(context.getFilesDir().getAbsolutePath(), id_String, messageSecurity);
        if(result != 0) {
            return result;
        }

        return result;

    }

    /**
     * ファイルWrite<br>
     * <br>
     * @param phoneId
     *            formatted id
     * @param messageSecurity
     *            String data
     * @param srcPath
     *            processing path
     * @return
     *  The result of the operation.
     */

    public static synchronized int writeRecordNative(String srcPath, String phoneId, String messageSecurity) {

        return E.a7(srcPath, phoneId, messageSecurity);
    }




    /**
     * ファイルWrite<br>
     * <br>
     * @param phoneId
     *            formatted id
     * @param message
     *            String data
     * @param srcPath
     *            processing path
     * @return
     *  The result of the operation.
     */

    public static synchronized int writeRecordFile(String srcPath, String phoneId, String message) {

        return E.a6(srcPath, phoneId, message);
    }

    /**
     * Clears the stored context.
     */
    public static void clearContext() {
        BsfwClient.appContext = null;
    }

    /**
     * This takes no lock, unlike the static native wrappers.
     */
    public int deriveKey(byte[] record,byte[] secret) {
        return jniBridge.a10(record, secret);
    }

    public int syncWithProvider(ContentResolver resolver, String uri, byte[] buffer, byte[] child, byte[] sibling) {
        // This locks on the class, which is the same monitor the static synchronized methods use,
        // so this call never overlaps them.
        synchronized (BsfwClient.class) {
            return jniBridge.a9(resolver, uri, buffer, child, sibling);
        }
    }


}
