/*
 * Mutable holder for three float sizes (width, height and thickness) that start at zero and can be
 * set one at a time, all at once, or copied from another instance.
 */
package jp.co.welrirel.lib.display;

public class Dimensions {
	private float width = 0;
	private float height = 0;
	private float thickness = 0;

	public Dimensions() {

	}

	public Dimensions(final float width, final float height,
			final float thickness) {
		this.width = width;
		this.height = height;
		this.thickness = thickness;
	}

	public float getHeight() {
		return this.height;
	}

	public float getThickness() {
		return this.thickness;
	}

	public float getWidth() {
		return this.width;
	}

	public void set(final float width, final float height,
			final float thickness) {
		this.width = width;
		this.height = height;
		this.thickness = thickness;
	}

	public void copyFrom(final Dimensions dims) {
		height = dims.height;
		width = dims.width;
		thickness = dims.thickness;
	}

	public void setHeight(final float height) {
		this.height = height;
	}

	public void setThickness(final float thickness) {
		this.thickness = thickness;
	}

	public void setWidth(final float width) {
		this.width = width;
	}

	@Override
	public String toString() {
		// Builds a string such as "w:1.0, h:2.0, t:0.5" from the float fields.
		return new String("w:" + width + ", h:" + height + ", t:" + thickness);
	}
}
