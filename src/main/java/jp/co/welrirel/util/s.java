/*
 * Copies four R.layout values into static final constants of the same names; the private
 * constructor means the class is never instantiated.
 */
package jp.co.welrirel.util;

/**
 * Layout ids: each field names aapt's R.layout id of the same name.
 */
public final class s {

    private s() {
    }

    public static final int aD = R.layout.aD;
    public static final int aH = R.layout.aH;
    public static final int aI = R.layout.aI;
    public static final int az = R.layout.az;
}
