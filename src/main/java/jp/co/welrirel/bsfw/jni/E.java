/*
 * Declares the native entry points backed by the bsfw library, which the static initializer loads
 * so every native below is bound before its first call. The static natives a0 through b1 are
 * synchronized on the class, so calls to them from any thread run one at a time. The instance
 * natives a10, a9, b2 and b3 are synchronized on their own E object instead.
 */
package jp.co.welrirel.bsfw.jni;

import android.content.ContentResolver;

public class E
{
    static {
        System.loadLibrary("bsfw");
    }
    
    // Buffers kept for the native side
    private byte[] a11 = new byte[33];
    private byte[] a12 = new byte[17];
    
    
    public static synchronized native int    a0(String dummyData, String identifier, byte[] key);
    public static synchronized native int    a1(String identifier, String key, byte[] buffer);
    public static synchronized native int    a2(String identifier, String key, byte[] dummyData);
    public static synchronized native int    a3(String key, String value);
    public static synchronized native int    a4(String item, String oldName);
    public static synchronized native int    a5(String dummyItem, String oldName);
    public static synchronized native int    a6(String key, String value, String newName);
    public static synchronized native int    a7(String dummyValue, String newName, String dummyName);
    public static synchronized native int    b0(String value, String newName, long pkg_data, long offset);
    public static synchronized native int    b1(String pkg_data);
    /**
     * Unlike the natives above, d0 and d1 take no class lock, so they can run at the same time as
     * those natives and as each other.
     */
    public static native int                 d0(String value);
    public static native int                 d1(String value, String arg_1, String arg_2);
    
    
    /**
     * These lock the E instance rather than the class, so two E objects can run them in parallel.
     */
    public synchronized native int    a10(byte[] pkg_data, byte[] sign_data);
    public synchronized native int    a9(ContentResolver resolver, String query_uri, byte[] resp_data, byte[] req_data, byte[] query_param);
    public synchronized native int    b2(String in_item, String out_item, byte[] offset, long segment, long offset_slot);
    public synchronized native int    b3(byte[] segment_data, long offset2, byte[] slot_data);
}
