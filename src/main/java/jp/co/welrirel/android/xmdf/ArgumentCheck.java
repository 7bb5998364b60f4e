/*
 * Validates arguments by throwing IllegalArgumentException with one shared message when a value
 * falls outside inclusive bounds, a count mismatches, an index leaves 0..max-1, a value is absent
 * from a list or no flag mask matches. Callers can use the lazily created instance from
 * getInstance or construct their own, since the constructor is public. The unsigned constants
 * supply ready-made bounds for 8-, 16- and 32-bit unsigned ranges.
 */
package jp.co.welrirel.android.xmdf;

/**
 * ErrorChecking for arguments
 */
public class ArgumentCheck {

    public static final int UNSIGNED_CHAR_MIN = 0;
    public static final int UNSIGNED_CHAR_MAX = 255;
    public static final int UNSIGNED_SHORT_MIN = 0;
    public static final int UNSIGNED_SHORT_MAX = 65535;
    public static final long UNSIGNED_LONG_MIN = 0;
    /**
     * 4294967295 is 2^32 - 1, the largest unsigned 32-bit value, which does not fit an int and so
     * is held as a long.
     */
    public static final long UNSIGNED_LONG_MAX = 4294967295L;
    private static final String ERR_MESSAGE = "Out of Bound !";
    /**
     * Stays null until the first getInstance call, which creates and keeps one instance for later
     * calls.
     */
    private static ArgumentCheck mInstance = null;

    public ArgumentCheck() {
    }

    public static ArgumentCheck getInstance() {
        if (null == mInstance) {
            mInstance = new ArgumentCheck();
        }
        return mInstance;
    }

    /**
     * Both bounds are inclusive.
     */
    public void check(int min, int max, short value) throws IllegalArgumentException {
        // The short is widened to int before comparing. With min 0 and max 255, 255 passes and 256
        // throws.
        if (value < min || value > max) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public boolean checkCount(int expectedCount, int actualCount) throws IllegalArgumentException {
        // Returns true only on an exact match and throws otherwise, so the result is never false.
        if (expectedCount != actualCount) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        return true;
    }

    public boolean checkCountFn(int max, int index) throws IllegalArgumentException {
        // Valid indexes run from 0 to max - 1. With max 3, index 2 passes and index 3 throws; with
        // max 0 every index throws.
        if (0 > index) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        if ((max - 1) < index) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        return true;
    }

    public void checkdefineFlag(int val, int[] values) throws IllegalArgumentException {
        // Scans the whole array without stopping early. An empty array leaves err at 1 and throws.
        int err = 1;
        for (int i = 0, size = values.length; i != size; i++) {
            if (values[i] == val) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void checkflag(int val, int[] masks) throws IllegalArgumentException {
        int err = 1;
        for (int i = 0, size = masks.length; i != size; i++) {
            // A mask matches only when all of its bits are set in val. For val 0b0110, mask 0b0100
            // matches and mask 0b1001 does not. A zero mask matches any value, and an empty mask
            // array throws.
            if ((val & masks[i]) == masks[i]) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(int min, int max, short values[]) throws IllegalArgumentException {
        for (int i = 0, size = values.length; i != size; i++) {
            // Throws at the first element out of range; an empty array passes.
            if (values[i] < min || values[i] > max) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void checkflag(long val, long[] masks) throws IllegalArgumentException {
        int err = 1;
        for (int i = 0, size = masks.length; i != size; i++) {
            // Applies the same all-bits rule as the int version, using 64-bit values.
            if ((val & masks[i]) == (masks[i])) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(int min, int max, int value) throws IllegalArgumentException {
        if (value < min || value > max) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(int min, int max, int values[]) throws IllegalArgumentException {
        for (int i = 0, size = values.length; i != size; i++) {
            if (values[i] < min || values[i] > max) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void checkflag(short[] values, int[] masks) throws IllegalArgumentException {
        // Each value needs at least one mask whose bits it fully contains. An empty values array
        // passes, while an empty mask array throws for the first value.
        for (int i = 0, size = values.length; i != size; i++) {
            int err = 0;
            for (int j = 0, intSize = masks.length; j != intSize; j++) {
                if ((values[i] & masks[j]) == (masks[j])) {
                    ++err;
                }
            }
            if (0 == err) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void check(long min, long max, long value) throws IllegalArgumentException {
        if (value < min || value > max) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(long min, long max, long values[]) throws IllegalArgumentException {
        for (int i = 0, size = values.length; i != size; i++) {
            if (values[i] < min || values[i] > max) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void check(int min, int max, String text) throws IllegalArgumentException {
        // Null fails before any length is taken. The bounds apply inclusively to the char count
        // from length().
        if (text == null) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        int length = text.length();
        if (length < min || length > max) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }
}
