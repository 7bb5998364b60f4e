/*
 * Holds the R.string id UNTITLED as a constant in a class that is never instantiated.
 */
package jp.co.welrirel.util;

/**
 * String ids: each field names aapt's R.string id of the same name.
 */
public final class StringIds {

    private StringIds() {
    }

    public static final int UNTITLED = R.string.UNTITLED;
}
