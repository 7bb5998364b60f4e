/*
 * Contract for objects placed at an x/y origin that report per-index points and bounds.
 */
package jp.co.welrirel.exapps.deskapp.engine.basic;

import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

/**
 * 対象の場所
 *
 */
public interface Positionable {

    float getY();

    float getX();

    Rect2 getBounds(int index);

    void setPosition(float gx, float gy);

    void getPoint(int index, Vector3 dest);
}
