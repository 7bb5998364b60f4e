/*
 * Copies five R.id values into static final constants of the same names; the private constructor
 * means the class is never instantiated.
 */
package jp.co.welrirel.util;

/**
 * View ids: each field names aapt's R.id id of the same name.
 */
public final class q {

    private q() {
    }

    public static final int dN = R.id.dN;
    public static final int dO = R.id.dO;
    public static final int dP = R.id.dP;
    public static final int q = R.id.q;
    public static final int z = R.id.z;
}
