package jp.co.welrirel.lib.display;

/**
 * A Color4 under the name that the desk table's fades use.
 */
public class Color extends Color4 {
    public Color() {
    }

    public Color(float red, float green, float blue, float alpha) {
        super(red, green, blue, alpha);
    }
}
