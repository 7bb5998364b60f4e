/*
 * Holds three float scale factors, one each for x, y and z, through the Triple constructors it
 * passes on.
 */
package jp.co.welrirel.lib.display;

/**
 * Scale factors along x, y and z.
 */
public class Scale3 extends Triple {
    public Scale3() {
    }

    public Scale3(float x, float y, float z) {
        super(x, y, z);
    }
}
