/*
 * Both fields are public static, so every reader and writer shares one copy; flags starts as three
 * zeros and position as 0.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

/**
 * State of the desk's book table that the table sprite reads: its flags and the position of its
 * first shown book.
 */
public final class DeskState {

    /** Flags of the table; flag 2 keeps the up indicator shown at the top. */
    public static int[] flags = new int[3];

    /** Position of the first shown book. */
    public static int position = 0;

    private DeskState() {
    }
}
