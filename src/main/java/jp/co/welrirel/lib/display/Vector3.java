/*
 * Mutable three-component float vector with public fields. add, subtract and the set methods
 * change this instance in place instead of returning a new vector.
 */
package jp.co.welrirel.lib.display;

final public class Vector3 {
	public float x;
	public float y;
	public float z;

	public void add(final Vector3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}

	public boolean isEqualTo(final Vector3 rhs) {
		// Uses exact float comparison with no tolerance, so NaN components never compare equal.
		return x == rhs.x && y == rhs.y && z == rhs.z;
	}

	public void set(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(final Vector3 other) {
		copyFrom(other);
	}

	public void copyFrom(final Vector3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public void subtract(final Vector3 other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}

	@Override
	public String toString() {
		return new String("(" + x + ", " + y + ", " + z + ")");
	}

	public Vector3() {
	}

	public Vector3(final Vector3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public Vector3(final float x, final float y, final float z) {
		this.set(x, y, z);
	}
}
