/*
 * Copies nine R.string values into static final constants of the same names. The class has only a
 * private constructor, so it is never instantiated and serves only to hold these ids.
 */
package jp.co.welrirel.util;

/**
 * String ids: each field names aapt's R.string id of the same name.
 */
public final class u {

    private u() {
    }

    public static final int jX = R.string.jX;
    public static final int kB = R.string.kB;
    public static final int kC = R.string.kC;
    public static final int kd = R.string.kd;
    public static final int lX = R.string.lX;
    public static final int lY = R.string.lY;
    public static final int lZ = R.string.lZ;
    public static final int mb = R.string.mb;
    public static final int mj = R.string.mj;
}
