/*
 * A mutable float rectangle with public edges, exact edge comparison, and a comma-separated text
 * form.
 */
package jp.co.welrirel.lib.display;

public class FloatRect {

    public float left, top, right, bottom;

    public FloatRect() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    public boolean sameAs(FloatRect r) {
        // Uses ==, so any NaN edge never matches, and a null argument throws.
        return (this.left == r.left &&
                this.top == r.top &&
                this.right == r.right &&
                this.bottom == r.bottom);
    }

    public FloatRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void copyFrom(FloatRect r) {
        this.left = r.left;
        this.top = r.top;
        this.right = r.right;
        this.bottom = r.bottom;
    }

    @Override
    public String toString() {
        // For example, a new FloatRect() prints "0.0,0.0,0.0,0.0".
        return left + "," + top + "," + right + "," + bottom;
    }
    public Object alpha;
}
