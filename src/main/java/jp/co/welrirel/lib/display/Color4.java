package jp.co.welrirel.lib.display;

/**
 * RGBA colour with float components from 0 to 1.
 */
public class Color4 {
    public float red = 1.0f;
    public float green = 1.0f;
    public float blue = 1.0f;
    public float alpha = 1.0f;

    public Color4() {
    }

    public Color4(float red, float green, float blue, float alpha) {
        set(red, green, blue, alpha);
    }

    public void set(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void copyFrom(Color4 other) {
        set(other.red, other.green, other.blue, other.alpha);
    }
}
