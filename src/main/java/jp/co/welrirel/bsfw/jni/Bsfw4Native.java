/*
 * Gives callers one static entry point that passes their byte buffer to an inherited call and
 * returns that call's int result unchanged.
 */
package jp.co.welrirel.bsfw.jni;

/**
 * The hardware-address call of the bsfw4 library, which {@link C} loads and binds.
 */
public class Bsfw4Native extends C {

    /**
     * Fills the buffer with the device's hardware address as a zero-ended ASCII hex string.
     *
     * @return 0 on success
     */
    public static int fillHardwareAddress(byte[] address) {
        return c0(address);
    }
}
