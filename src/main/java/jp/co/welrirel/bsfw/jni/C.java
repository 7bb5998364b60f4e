/*
 * Loads the native library bsfw4 when the class is first initialized and exposes one static native
 * that takes a byte array and returns an int.
 */
package jp.co.welrirel.bsfw.jni;

public class C
{
    static {
        System.loadLibrary("bsfw4");
    }
    
    public static native int c0(byte[] pkg_data);
}
