/*
 * Draws the decimal text of the value last passed to setValue, using one FontAtlas glyph per
 * digit. buildAtlas must run with a live GL context before draw or getTextWidth is useful, and
 * release drops the atlas until it is built again. The pixel advances computed during the build
 * are shared by draw and getTextWidth, so the two agree on spacing.
 */
package jp.co.welrirel.lib.display.fps;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

public class NumberRenderer {

	private static final String DIGITS = "0123456789";

	private FontAtlas atlas;
	private int[] advances = new int[10];
	private int[] glyphIndices = new int[10];
	private String text = "";

	private String intToString(final int number) {
		return Integer.toString(number);
	}

	/**
	 * Rounds up to a power of two by spreading the highest set bit of value - 1 downward. For
	 * example, 20 becomes 19 (10011), then 31, then 32; 16 stays 16; and 0 gives 0.
	 */
	private int nextPowerOfTwo(final int value) {
		int result = value;
		result--;
		result |= result >> 1;
		result |= result >> 2;
		result |= result >> 4;
		result |= result >> 8;
		result |= result >> 16;
		return (result + 1);
	}

	public NumberRenderer() {
		atlas = null;
	}

	/**
	 * width and height set the orthographic projection; each digit is drawn at cx, which moves
	 * right by that digit's rounded-up glyph width.
	 */
	public void draw(final GL10 gl, final float baseX, float baseY,
			final float width, final float height) {
		final int len = text.length();
		atlas.beginDraw(gl, width, height);
		float cx = baseX;

		for (int i = 0; i < len; ++i) {
			final char ch = text.charAt(i);
			// Parses a digit.
			final int digit = ch - '0';
			// Draws the glyph.
			atlas.drawGlyph(gl, cx, baseY, glyphIndices[digit]);
			cx += advances[digit];
		}
		atlas.endDraw(gl);
	}

	/**
	 * Sizes a one-row atlas: the height is the next power of two at or above the larger of the
	 * font spacing and ascent plus descent, and the width is the next power of two at or above the
	 * ten digits' width plus 9. For example, digits 90px wide give 99, so the width is 128.
	 */
	public void buildAtlas(final GL10 gl, final Paint paint) {
		final int height = nextPowerOfTwo(Math.max((int) paint.getFontSpacing(),
				(int) (Math.ceil(-paint.ascent()) + Math.ceil(paint.descent()))));
		final int width = nextPowerOfTwo((int) (paint.measureText(DIGITS) + 9.0f));
		atlas = new FontAtlas(true, width, height);
		atlas.createTexture(gl);

		atlas.beginBuild(gl);
		for (int i = 0; i < 10; i++) {
			final String single = DIGITS.substring(i, i + 1);
			glyphIndices[i] = atlas.addText(gl, single, paint);
			// The atlas is new and beginBuild emptied its list, so digit i's handle is i and this
			// reads the glyph just added.
			advances[i] = (int) Math.ceil(atlas.getGlyphWidth(i));
		}
		atlas.uploadTexture(gl);
	}

	public void setValue(final int value) {
		text = intToString(value);
	}

	/**
	 * Deletes the atlas texture; buildAtlas must run again before the next draw.
	 */
	public void release(final GL10 gl) {
		atlas.releaseTexture(gl);
		atlas = null;
	}

	/**
	 * Sums the same advances draw uses, so "12" measures advances[1] + advances[2].
	 */
	public float getTextWidth() {
		float sum = 0;
		int len = text.length();

		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			int digit = ch - '0';
			sum += advances[digit];
		}
		return sum;
	}
}
