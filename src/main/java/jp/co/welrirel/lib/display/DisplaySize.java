/*
 * Plain mutable holder of a float width and height; the no-argument constructor leaves both at 0.
 */
package jp.co.welrirel.lib.display;

/**
 * Width and height of an item on screen, in pixels.
 */
public class DisplaySize {
    private float width;
    private float height;

    public DisplaySize() {
    }

    public DisplaySize(float width, float height) {
        set(width, height);
    }

    public void set(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
