/*
 * Adds only constructors that hand straight to FloatTriple, so a Triple stores and behaves exactly
 * as a FloatTriple does.
 */
package jp.co.welrirel.lib.display;

/**
 * A FloatTriple under the name that the title grid's tracks use.
 */
public class Triple extends FloatTriple {
    public Triple() {
    }

    public Triple(float x, float y, float z) {
        super(x, y, z);
    }
}
