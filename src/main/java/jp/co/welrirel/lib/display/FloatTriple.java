/*
 * Public float fields x, y and z, with Tuple3 getters and setters and with width and height as
 * aliases for x and y, so one object can serve as a point or as a size.
 */
package jp.co.welrirel.lib.display;

/**
 * Mutable triple of floats. As a size, width is x and height is y.
 */
public class FloatTriple implements Tuple3 {
    public float x;
    public float y;
    public float z;

    public FloatTriple() {
    }

    public FloatTriple(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Does the same as copyFrom: both copy the three values, so later changes to other do not
     * reach this object.
     */
    public void set(FloatTriple other) {
        set(other.x, other.y, other.z);
    }

    public void copyFrom(FloatTriple other) {
        set(other.x, other.y, other.z);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getZ() {
        return z;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public void setY(float y) {
        this.y = y;
    }

    @Override
    public void setZ(float z) {
        this.z = z;
    }

    public float getWidth() {
        return x;
    }

    public float getHeight() {
        return y;
    }

    public void setWidth(float width) {
        this.x = width;
    }

    public void setHeight(float height) {
        this.y = height;
    }
}
