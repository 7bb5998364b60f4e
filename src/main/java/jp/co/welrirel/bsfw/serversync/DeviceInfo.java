/*
 * Gathers device identifiers: the Android secure ID, optionally padded or trimmed; a hardware
 * address filled in by native code and joined with colons; and the build model. getDeviceId
 * chooses the ID form from an int migration flag stored in the DeskApp shared preferences, so the
 * same device yields different IDs depending on that stored value.
 */
package jp.co.welrirel.bsfw.serversync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import jp.co.welrirel.bsfw.jni.Bsfw4Native;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * ユーティリティクラス。<br>
 *
 */
public class DeviceInfo {
    static final String TAG = "k";
    static final String ALNUM_PATTERN     = "^[0-9a-zA-Z]+$";
    static final String ALNUM_HEX_PATTERN = "^[0-9a-fA-z]+$";
    static final String NON_HEX_PATTERN   = "[^0-9a-fA-F]";
    static final int    CONST_17          = 17;
    static final int    CONST_12          = 12;
    static final int    CONST_91          = 91;
    /**
     * Builds a string from the bytes up to the first zero byte, one char per byte, and returns
     * null rather than an empty string when nothing comes before that byte.
     */
    private static String bytesToString(byte[] bytes) {
        String ret = "";
        for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            ret += (char) bytes[i];
        }
        if (ret.length() == 0) {
            return null;
        }
        return ret;
    }
    private static void clearBytes(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }
    public static String getAndroidId(Context ctx, Boolean add) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        // A null or empty ID yields null whether padding is requested or not.
        if (androidId != null && androidId.length() != 0) {
            // With padding on, an ID shorter than 15 chars is right-padded with '0', so a 3-char
            // ID becomes 15 chars. An ID longer than 38 chars is cut to its first 38, and lengths
            // 15 to 38 pass unchanged.
            if (add) {
                int beforeSize = androidId.length();
                while (androidId.length() < 15) {
                    androidId = androidId + "0";
                }
                if (beforeSize > 38) {
                    androidId = androidId.substring(0, 38);
                }
            }
        } else {
            androidId = null;
        }
        return androidId;
    }
    /**
     * デバイスアドレス情報を取得.<br>
     * ネイティブ層から取得したハードウェアアドレスを<br>
     * 2文字ごとに":"で連結して返却する。<br>
     *
     * @return ハードウェアアドレス
     */
    public static String getHardwareAddress() {
        byte[] macAddress = new byte[128];
        // Zeroing the buffer first makes the terminator search in bytesToString stop right after
        // whatever the native call wrote.
        clearBytes(macAddress);
        String fccAddress = null;
        // A nonzero native result skips all formatting, and the method returns null.
        if (Bsfw4Native.fillHardwareAddress(macAddress) == 0) {
            fccAddress = bytesToString(macAddress);
            String macAddresswithColon = "";
            // Takes two chars at a time and puts a colon between pairs but not after the last one;
            // twelve chars give six pairs joined by five colons.
            for (int i = 0; i < fccAddress.length(); i += 2) {
                macAddresswithColon += fccAddress.substring(i, i + 2);
                if (i < fccAddress.length() - 2) {
                    macAddresswithColon += ":";
                }
            }
            fccAddress = macAddresswithColon;
        }
        return fccAddress;
    }
    /**
     * デバイスIDを取得する.<br>
     *
     * @param ctx
     *            Context
     * @return デバイスID
     */
    public static String getDeviceId(Context ctx) {
        String deviceId = null;
        SharedPreferences preferences = ctx.getSharedPreferences("DeskApp", Context.MODE_PRIVATE);
        int migration =
            preferences.getInt("key_migration", 0);
        // Flag 0, which is also the default when the key is absent, uses the raw ID and 1 uses the
        // padded form. Any other value returns null without reading the ID.
        if (migration == 0) {
            String androidId = getAndroidId(ctx, false);
            if (androidId == null || androidId.length() == 0) {
                ErrorLogger.logInfo(TAG, "fail to get android_id");
                return null;
            }
            deviceId = androidId;
        } else if (migration == 1) {
            String androidId = getAndroidId(ctx, true);
            if (androidId == null || androidId.length() == 0) {
                ErrorLogger.logInfo(TAG, "fail to get android_id");
                return null;
            }
            deviceId = androidId;
        }
        return deviceId;
    }
    /**
     * 機種コードを返却する<br>
     *
     * @return 機種コード
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
