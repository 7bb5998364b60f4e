/*
 * Holds action names, provider names, paired status and result codes and error-label pairs for a
 * content-provider exchange, plus hex helpers: bytesToHex formats a whole array through
 * bytesToHexRange, and hexToBytes parses such text back into bytes. The helpers keep no state and
 * signal bad input by returning an empty string or null rather than throwing, except for non-hex
 * digits.
 */
package app.lea;

public class LeaConstants {
    /**
     * Action names for provider requests; each value is its constant name without the ACTION_
     * prefix.
     */
    public static final String ACTION_SESSION_START = "SESSION_START";
    public static final String ACTION_GET_FILE_LIST = "GET_FILE_LIST";
    public static final String ACTION_GET_FILE_PARTS = "GET_FILE_PARTS";
    public static final String ACTION_GET_FILE_SIZE = "GET_FILE_SIZE";
    public static final String ACTION_CLOSE_FILE = "CLOSE_FILE";
    public static final String ACTION_ADD_AUTO_BOOKMARK = "ADD_AUTO_BOOKMARK";
    public static final String ACTION_GET_AUTO_BOOKMARK = "GET_AUTO_BOOKMARK";
    public static final String ACTION_ADD_BOOKMARK = "ADD_BOOKMARK";
    public static final String ACTION_GET_BOOKMARK = "GET_BOOKMARK";
    public static final String ACTION_LOAD_FONT = "LOAD_FONT";
    public static final String ACTION_GET_DESK_PACKAGE = "GET_DESK_PACKAGE";
    public static final String ACTION_RESUME = "RESUME";
    /**
     * Content-provider authority and the fully qualified class name of the desk app component.
     */
    public static final String PROVIDER_AUTHORITY = "jp.co.welrirel.gpapps.external.provider.LEAProvider";
    public static final String DESK_APP_CLASS_NAME = "jp.co.welrirel.exapps.deskapp.DeskApp";
    public static final String EMPTY_STRING = "";
    /**
     * Field delimiters; TRIPLE_SEPARATOR is three SEPARATOR characters in a row.
     */
    public static final String SEPARATOR = ":";
    public static final String TRIPLE_SEPARATOR = ":::";
    /**
     * STATUS_CODE_x and RESULT_CODE_x share a letter as pairs; values repeat across letters, such
     * as result 4 for A, B and E and status 4 for V, W and Z, and STATUS_CODE_C is
     * Integer.MIN_VALUE.
     */
    public static final int STATUS_CODE_A = 0;
    public static final int RESULT_CODE_A = 4;
    public static final int STATUS_CODE_B = 1;
    public static final int RESULT_CODE_B = 4;
    public static final int STATUS_CODE_C = -2147483648;
    public static final int RESULT_CODE_C = 5;
    public static final int RESULT_CODE_D = 6;
    public static final int RESULT_CODE_E = 4;
    public static final int STATUS_CODE_R = 0;
    public static final int RESULT_CODE_R = 0;
    public static final int STATUS_CODE_S = 1;
    public static final int RESULT_CODE_S = 71108;
    public static final int STATUS_CODE_T = 2;
    public static final int RESULT_CODE_T = 71109;
    public static final int STATUS_CODE_U = 3;
    public static final int RESULT_CODE_U = 79012;
    public static final int STATUS_CODE_V = 4;
    public static final int RESULT_CODE_V = 79016;
    public static final int STATUS_CODE_W = 4;
    public static final int RESULT_CODE_W = 71004;
    public static final int STATUS_CODE_X = 5;
    public static final int RESULT_CODE_X = 71100;
    public static final int STATUS_CODE_Y = 6;
    public static final int RESULT_CODE_Y = 71110;
    public static final int STATUS_CODE_Z = 4;
    public static final int RESULT_CODE_Z = 71101;
    public static final int RESULT_CODE_A0 = 71102;
    public static final int RESULT_CODE_B0 = 92009;
    public static final int RESULT_CODE_C0 = 92010;
    public static final int RESULT_CODE_D0 = 92011;
    public static final int RESULT_CODE_E0 = 92012;
    public static final int RESULT_CODE_F0 = 90104;
    public static final int RESULT_CODE_G0 = 90101;
    public static final int RESULT_CODE_H0 = 90102;
    public static final int RESULT_CODE_I0 = 90103;
    public static final int RESULT_CODE_J0 = 92008;
    public static final int RESULT_CODE_K0 = 90001;
    public static final int RESULT_CODE_L0 = 92001;
    public static final int RESULT_CODE_M0 = 92002;
    public static final int RESULT_CODE_N0 = 92003;
    public static final int RESULT_CODE_O0 = 92013;
    public static final int RESULT_CODE_R0 = 16;
    /**
     * Each label array has two entries, the first naming the code slot and the second the string
     * slot of an error reply.
     */
    public static final String[] RESPONSE_ERROR_LABELS = new String[]{"RESPONSE DATA(Error Code)", "Error String"};
    public static final String[] FILE_NAME_ERROR_LABELS = new String[]{"FILE_NAME (Error Code)", "FILE_SIZE (Error String)"};
    public static final String[] DATA_ERROR_LABELS = new String[]{"DATA_SIZE (Error Code)", "DATA (Error String)"};
    public static final String[] FILE_SIZE_ERROR_LABELS = new String[]{"FILE_SIZE (Error Code)", "Error String"};
    public static final String[] ERROR_LABELS_BASIC = new String[]{"Error Code", "Error String"};
    public static final String[] ERROR_LABELS_SECONDARY = new String[]{"Error Code", "Error String"};
    public static final String[] POSITION_ERROR_LABELS = new String[]{"Position (Error Code)", "Error String"};
    public static final String[] ERROR_LABELS_TERTIARY = new String[]{"Error Code", "Error String"};
    public static final String[] POSITION_ERROR_LABELS_ALT = new String[]{"Position (Error Code)", "Error String"};
    public static final String[] PACKAGE_ERROR_LABELS = new String[]{"PackageName (Error Code)", "ClassName(Error String)"};
    public static final String[] FILE_SIZE_ERROR_LABELS_ALT = new String[]{"FILE_SIZE(Error Code)", "Error String"};
    public static final String[] ERROR_LABELS_QUATERNARY = new String[]{"Error Code", "Error String"};

    public LeaConstants() {
    }

    /**
     * Null gives an empty string; otherwise the whole array is formatted, so an empty array also
     * yields an empty string through the range check.
     */
    public static String bytesToHex(byte[] byArray) {
        if (byArray == null) {
            return "";
        } else {
            int nLength = byArray.length;
            return bytesToHexRange(byArray, 0, nLength);
        }
    }

    /**
     * The third argument is a byte count, not an end index: bytes from nStart up to nStart+nEnd
     * are formatted. A null or empty array, a start outside the array, a negative count or a range
     * past the end each yield an empty string, and a count of zero gives an empty string as well.
     */
    public static String bytesToHexRange(byte[] byArray, int nStart, int nEnd) {
        if (byArray != null && byArray.length != 0) {
            if (nStart >= 0 && nStart < byArray.length) {
                if (nEnd < 0 || nStart + nEnd > byArray.length) {
                    return "";
                }

                // Each byte takes two characters, so the capacity is twice the count.
                StringBuffer buffer = new StringBuffer(nEnd * 2);
                for (int i = nStart; i < nStart + nEnd; i++) {
                    // Masking with 255 maps signed bytes to 0 through 255; values below 16 get a
                    // leading zero so every byte becomes two lowercase digits, e.g. {10, -1} gives
                    // "0aff".
                    int cc = byArray[i] & 255;
                    if (cc < 16) {
                        buffer.append("0");
                    }
                    buffer.append(Integer.toHexString(cc));
                }

                return buffer.toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Null or odd-length input returns null and an empty string gives an empty array; a pair that
     * is not hex makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String string) throws NumberFormatException {
        if (string == null) {
            return null;
        } else {
            int nLength = string.length();
            // Halving and doubling loses one only for odd lengths, e.g. 3 / 2 * 2 is 2, which
            // differs from 3.
            if (nLength / 2 * 2 != nLength) {
                return null;
            } else {
                byte[] byArray = new byte[nLength / 2];
                for (int i = 0; i < nLength / 2; i++) {
                    String hexPair = string.substring(i * 2, (i + 1) * 2);
                    int nDec = Integer.parseInt(hexPair, 16);
                    // The cast keeps the low eight bits, so "ff" parses to 255 and is stored as
                    // -1, reversing the masking in bytesToHexRange.
                    byArray[i] = (byte) nDec;
                }

                return byArray;
            }
        }
    }
}
