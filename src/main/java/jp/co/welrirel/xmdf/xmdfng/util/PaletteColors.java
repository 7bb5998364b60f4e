/*
 * Turns a stored marker color into its palette index; the order of COLORS defines the indices, so
 * reordering it changes the color of every stored marker.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

/**
 * The marker colors of the marker palette, in palette order. A marker's color is stored as its
 * index in this list.
 */
public class PaletteColors {

    public static final int[] COLORS = {
        0x80FFFF00, // yellow
        0x80FF80C0, // pink
        0x8080C0FF, // blue
        0x8080FF80, // green
        0x80FFA040, // orange
    };

    private PaletteColors() {
    }

    /** The index of the color in the palette; a value that is already an index stays as it is. */
    public static int indexOfColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        // A value that is neither in COLORS nor a valid index, such as 7 with five colors, falls
        // back to 0.
        return color >= 0 && color < COLORS.length ? color : 0;
    }
}
