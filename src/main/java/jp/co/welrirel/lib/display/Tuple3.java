/*
 * Declares a getter and a setter for each of three float components, leaving storage entirely to
 * each implementing class.
 */
package jp.co.welrirel.lib.display;

/**
 * Three float components that AnimationUtils2 packs into and unpacks from key frame arrays.
 */
public interface Tuple3 {
    float getX();

    float getY();

    float getZ();

    void setX(float x);

    void setY(float y);

    void setZ(float z);
}
