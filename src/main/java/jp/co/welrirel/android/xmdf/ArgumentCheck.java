package jp.co.welrirel.android.xmdf;

/**
 * ErrorChecking for arguments
 */
public class ArgumentCheck {

    /**
     * Inclusive bounds for unsigned 8, 16 and 32 bit values; the 32 bit maximum needs a long.
     */
    public static final int UNSIGNED_CHAR_MIN = 0;
    public static final int UNSIGNED_CHAR_MAX = 255;
    public static final int UNSIGNED_SHORT_MIN = 0;
    public static final int UNSIGNED_SHORT_MAX = 65535;
    public static final long UNSIGNED_LONG_MIN = 0;
    public static final long UNSIGNED_LONG_MAX = 4294967295L;
    private static final String ERR_MESSAGE = "Out of Bound !";
    /**
     * Lazily created shared instance; creation is not synchronized, and the public constructor
     * still allows other instances.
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
     * The first argument acts as the lower bound and the second as the upper, despite the names;
     * both bounds are inclusive.
     */
    public void check(int max, int min, short value) throws IllegalArgumentException {
        if (value < max || value > min) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    /**
     * Passes only when the two counts are exactly equal; it never returns false.
     */
    public boolean checkCount(int MIN, int acutualMax) throws IllegalArgumentException {
        if (MIN != acutualMax) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        return true;
    }

    /**
     * Accepts index 0 through max - 1; with max 0 every index fails.
     */
    public boolean checkCountFn(int max, int index) throws IllegalArgumentException {
        if (0 > index) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        if ((max - 1) < index) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        return true;
    }

    /**
     * Passes when val equals at least one entry; an empty array always throws.
     */
    public void checkdefineFlag(int val, int[] localArray) throws IllegalArgumentException {
        int err = 1;
        for (int i = 0, size = localArray.length; i != size; i++) {
            if (localArray[i] == val) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    /**
     * Passes when val has all bits of at least one entry set. For example, val 6 passes against
     * {4, 1} because of 4. A zero entry matches any val, and an empty array throws.
     */
    public void checkflag(int val, int[] Array) throws IllegalArgumentException {
        int err = 1;
        for (int i = 0, size = Array.length; i != size; i++) {
            if ((val & Array[i]) == Array[i]) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    /**
     * Each element must lie within the inclusive bounds; an empty array passes.
     */
    public void check(int max, int min, short localShortArray[]) throws IllegalArgumentException {
        for (int i = 0, size = localShortArray.length; i != size; i++) {
            if (localShortArray[i] < max || localShortArray[i] > min) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void checkflag(long val, long[] localArray) throws IllegalArgumentException {
        int err = 1;
        for (int i = 0, size = localArray.length; i != size; i++) {
            if ((val & localArray[i]) == (localArray[i])) {
                err = 0;
            }
        }
        if (1 == err) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(int max, int min, int localintArray) throws IllegalArgumentException {
        if (localintArray < max || localintArray > min) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(int max, int min, int localintArray[]) throws IllegalArgumentException {
        for (int i = 0, size = localintArray.length; i != size; i++) {
            if (localintArray[i] < max || localintArray[i] > min) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    /**
     * Every short must carry all bits of at least one mask. Shorts are sign-extended, so a
     * negative short has every high bit set. An empty short array passes.
     */
    public void checkflag(short[] localShortArray, int[] localIntArray) throws IllegalArgumentException {
        for (int i = 0, size = localShortArray.length; i != size; i++) {
            int err = 0;
            for (int j = 0, intSize = localIntArray.length; j != intSize; j++) {
                if ((localShortArray[i] & localIntArray[j]) == (localIntArray[j])) {
                    ++err;
                }
            }
            if (0 == err) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    public void check(long max, long min, long localLongArray) throws IllegalArgumentException {
        if (localLongArray < max || localLongArray > min) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }

    public void check(long max, long min, long localLongArray[]) throws IllegalArgumentException {
        for (int i = 0, size = localLongArray.length; i != size; i++) {
            if (localLongArray[i] < max || localLongArray[i] > min) {
                throw new IllegalArgumentException(ERR_MESSAGE);
            }
        }
    }

    /**
     * Checks string length within inclusive bounds; null is rejected before the length is read.
     */
    public void check(int max, int min, String Mozi) throws IllegalArgumentException {
        if (Mozi == null) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
        int length = Mozi.length();
        if (length < max || length > min) {
            throw new IllegalArgumentException(ERR_MESSAGE);
        }
    }
}
