/*
 * Holds one R.array id under its own name in a constant class that is never instantiated.
 */
package jp.co.welrirel.util;

/**
 * Array ids: each field names aapt's R.array id of the same name.
 */
public final class l {

    private l() {
    }

    public static final int j = R.array.j;
}
