/*
 * Axis-aligned rectangle stored as two Vector3 corners, min and max. Width and height come from
 * the x and y values only, while translate and add also carry z along. The Vector3 constructor and
 * both corner getters share the live vector objects, so a change made through either side also
 * moves the rectangle.
 */
package jp.co.welrirel.lib.display;

public class Rect2 {
	public void translate(Vector3 delta) {
		min.x += delta.x;
		min.y += delta.y;
		min.z += delta.z;
		max.x += delta.x;
		max.y += delta.y;
		max.z += delta.z;
	}

	/**
	 * Keeps the current width and height and leaves z alone; for example, a 4x2 rect centred on
	 * (10, 5) gets min (8, 4) and max (12, 6).
	 */
	public void setCenter(Vector3 center) {
		float halfWidth = getWidth() / 2f;
		float halfHeight = getHeight() / 2f;
		min.x = center.x - halfWidth;
		min.y = center.y - halfHeight;
		max.x = center.x + halfWidth;
		max.y = center.y + halfHeight;
	}

	public float getMaxY() {
		return max.y;
	}

	public float getHeight() {
		return max.y - min.y;
	}

	public float getMinX() {
		return min.x;
	}

	public Vector3 getMin() {
		return this.min;
	}

	public float getMaxX() {
		return max.x;
	}

	public Vector3 getMax() {
		return this.max;
	}

	public float getMinY() {
		return min.y;
	}

	public float getWidth() {
		return max.x - min.x;
	}
	private Vector3 min = new Vector3();

	private Vector3 max = new Vector3();

	public Rect2() {
	}

	/**
	 * Stores the given vectors themselves, not copies.
	 */
	public Rect2(Vector3 min, Vector3 max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * left/top go into min and right/bottom into max, both with z 0, so getWidth() is right -
	 * left.
	 */
	public Rect2(float left, float top, float right, float bottom) {
		min = new Vector3(left, top, 0);
		max = new Vector3(right, bottom, 0);
	}

	/**
	 * Adds the corners component by component, so the result is an offset or sum of the two
	 * rectangles, not their union.
	 */
	public void add(Rect2 rhs) {
		min.x += rhs.min.x;
		min.y += rhs.min.y;
		min.z += rhs.min.z;
		max.x += rhs.max.x;
		max.y += rhs.max.y;
		max.z += rhs.max.z;
	}

	@Override
	public String toString() {
		return new String(min.toString() + "->" + max.toString());
	}
}
