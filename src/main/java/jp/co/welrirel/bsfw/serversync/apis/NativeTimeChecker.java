package jp.co.welrirel.bsfw.serversync.apis;

import bsfw.client.BsfwClient;
import jp.co.welrirel.bsfw.jni.E;

/**
 * Wrappers over native time verification. Calls that touch the stored record lock on
 * BsfwClient.class, so they run one at a time with other such calls.
 */
public class NativeTimeChecker
    extends BsfwClient {

    private static final String TAG = "e";

    private E mNativeBridge = new E();

    public NativeTimeChecker() {

    }

    /**
     * Check time of server.
     *
     * @param filesDirPath The path of time verify record.
     * @param deviceId The device ID for encryption.
     * @param epochTimeSSec The network system time.
     * @param currentUptimeSec The uptime of the system.
     * @return 0 :time verified OK, or error code.
     */
    public static int verifyServerTime(final String filesDirPath,
                                                    final String deviceId,
                                                    final long epochTimeSSec,
                                                    final long currentUptimeSec) {
        synchronized (BsfwClient.class) {
            return E.b0(
                filesDirPath, deviceId, epochTimeSSec, currentUptimeSec);
        }
    }

    /**
     * Clear verified server time.
     *
     * @param filesDirPath The path of time verify record.
     * @return Clear result code.
     */
    public static int clearVerifiedTimeNative(final String filesDirPath) {
        synchronized (BsfwClient.class) {
            return E.b1(filesDirPath);
        }
    }

    /**
     * Derive a key from src data.
     *
     * @param src The source of derivation key.
     * @param dst The result of derivation.
     * @return Derivation result code.
     */
    @Override
    public int deriveKey(byte[] src,byte[] dst) {
        return mNativeBridge.a10(src, dst);
    }

    /**
     * Encrypt uptime data with derivatived key.
     *
     * @param key The key for encryption.
     * @param uptimeSeconds The uptime data.
     * @param buf The buffer to receive encrypted data.
     * @return Encryption result code.
     */
    public int encryptUptime(byte[] key,
                                          long uptimeSeconds,
                                          byte[] buf) {
        return mNativeBridge.b3(key, uptimeSeconds, buf);
    }

    /**
     * Write record of verify server time.
     *
     * @param filesDirPath The path of time verify record.
     * @param deviceId The device ID for encryption.
     * @param buf The buffer of server time.
     * @param epochTimeSSec The network system time.
     * @param currentUptimeSec The uptime of the system.
     * @return Writing result code.
     */
    public int storeVerifiedTime(final String filesDirPath,
                                              final String deviceId,
                                              byte[] buf,
                                              final long epochTimeSSec,
                                              final long currentUptimeSec) {
        synchronized (BsfwClient.class) {
            return mNativeBridge.b2(
                    filesDirPath, deviceId, buf, epochTimeSSec, currentUptimeSec);
        }
    }

}
