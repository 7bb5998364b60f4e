/*
 * Packs drawables and text strings into one bitmap with a left-to-right row layout, uploads it as
 * a GL texture, and draws each packed entry by its index using the GL_OES_draw_texture crop
 * rectangle. A state field enforces the call order: createTexture, then beginBuild, any number of
 * add calls, and uploadTexture; after that, each frame uses beginDraw, drawGlyph calls, and
 * endDraw. The bitmap and canvas exist only between beginBuild and uploadTexture. Handles returned
 * by the add methods are indexes into the glyph list, which beginBuild empties.
 */
package jp.co.welrirel.lib.display.fps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.welrirel.lib.display.QuadDrawer;

public class FontAtlas {

	/**
	 * releaseTexture relies on STATE_NONE being the lowest value, because it deletes only when
	 * state > STATE_NONE.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_IDLE = 1;
	private static final int STATE_BUILDING = 2;
	private static final int STATE_DRAWING = 3;

	/**
	 * One packed entry: its pixel size, its text baseline offset (0 when there is no text), a quad
	 * with its texture coordinates, and the crop rectangle {x, y, w, h} in texels used by
	 * drawGlyph.
	 */
	static private class Glyph {
		public int[] crop;
		public QuadDrawer quad;
		public float width;
		public float height;
		public float baseline;

		public Glyph(final QuadDrawer quad, final float width,
				final float height, final float baseline, final int x,
				final int y, final int w, final int h) {
			this.quad = quad;
			this.width = width;
			this.height = height;
			this.baseline = baseline;

			// GL_OES_draw_texture extension.
			// @formatter:off
			this.crop = new int[] {
					x, y, w, h };
			// @formatter:on
		}
	}

	private ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
	private int textureId;
	private Canvas canvas;
	private Bitmap bitmap;
	private int width;
	private int height;
	private boolean flipped;
	/**
	 * Reciprocals of the atlas size that turn pixel positions into 0..1 texture coordinates.
	 */
	private float invWidth;
	private float invHeight;
	private Paint paint;
	private int state;
	/**
	 * Layout cursor: the top-left of the next free slot in the current row, plus the tallest entry
	 * in that row so far.
	 */
	private int cursorX;
	private int cursorY;
	private int rowHeight;

	public FontAtlas(final boolean flipped, final int width, final int height) {
		this.flipped = flipped;
		this.width = width;
		this.height = height;
		invWidth = (float) (1.0 / width);
		invHeight = (float) (1.0 / height);

		paint = new Paint();
		paint.setARGB(0x00, 0x00, 0x00, 0x00);
		paint.setStyle(Paint.Style.FILL);

		state = STATE_NONE;
	}

	/**
	 * Throws unless the atlas is in the expected state, then moves to nextState; passing the same
	 * value twice only checks.
	 */
	private void requireState(final int state, final int nextState) {
		if (this.state != state) {
			throw new IllegalArgumentException("Can't call this method now.");
		}
		this.state = nextState;
	}

	public int addDrawable(final GL10 gl, final Drawable drawable,
			final int minWidth, final int minHeight) {
		return addEntry(gl, drawable, null, null, minWidth, minHeight);
	}

	public int addDrawableWithText(final GL10 gl, final Drawable drawable,
			final String message, final Paint paint) {
		return addEntry(gl, drawable, message, paint, 0, 0);
	}

	/**
	 * Sizes an entry as the larger of the sprite's minimum size and the text size plus the
	 * drawable's padding, then centres the text inside the padding. Example: a 50x24 sprite with
	 * 4px padding on each side and text 30 wide and 12 high gives entryWidth 50, entryHeight 24, a
	 * horizontal text offset of 6 and a vertical offset of 2.
	 */
	public int addEntry(final GL10 gl, final Drawable drawable,
			final String message, final Paint paint, final int minimumWidth,
			final int minimumHeight) {

		requireState(STATE_BUILDING, STATE_BUILDING);

		final boolean useDrawable = (drawable != null);
		final boolean useText = (message != null && paint != null);

		final Rect padding = new Rect();
		int spriteWidth = minimumWidth;
		int spriteHeight = minimumHeight;
		int textAscent = 0;
		int textWidth = 0;
		int textHeight = 0;
		int maxTextWidth = 0;

		// まず、描画したいものの情報を整理する。

		// Computes sprite dimensions.
		if (useDrawable) {
			drawable.getPadding(padding);
			spriteHeight = Math.max(minimumHeight,
					drawable.getMinimumHeight());
			spriteWidth = Math.max(minimumWidth, drawable.getMinimumWidth());
		}

		// Computes text dimensions.
		if (useText) {
			// Paint.ascent() is negative above the baseline, so it is negated; the text height is
			// ascent plus descent.
			textAscent = (int) Math.ceil(-paint.ascent());
			textHeight = textAscent + (int) Math.ceil(paint.descent());
			textWidth = (int) Math.ceil(paint.measureText(message));
			// Text wider than the atlas is counted as the atlas width, but drawText still draws
			// the whole string.
			maxTextWidth = Math.min(width, textWidth);
		}

		// 空白を含めたエントリー幅・高さの算定。
		final int paddingHeight = (padding.top + padding.bottom);
		final int paddingWidth = (padding.left + padding.right);
		final int entryHeight = Math.max(spriteHeight, textHeight
				+ paddingHeight);
		final int entryWidth = Math.max(spriteWidth, maxTextWidth
				+ paddingWidth);
		final int vOffset = (entryHeight - paddingHeight - textHeight) / 2;
		final int textHOofset = (entryWidth - paddingWidth - maxTextWidth) / 2;

		// Copies last cursor position and row height.
		int cx = cursorX;
		int cy = cursorY;
		int rh = rowHeight;

		int wrapWidth = entryWidth;
		if (wrapWidth > width) {
			// Clamps wrap width.
			wrapWidth = width;
		}

		// Example: with an atlas 64 wide, cursor x 50 and an entry 20 wide, 70 > 64, so the entry
		// starts a new row at the current row's bottom.
		if ((cx + wrapWidth) > width) {
			// Wraps rows. シンプルなFlowレイアウト。
			cx = 0;
			cy += rh;
			rh = 0;
		}
		rh = Math.max(rh, entryHeight);

		// Checks out of range.
		if (cy + rh > height) {
			throw new IllegalArgumentException("Out of texture space.");
		}

		// Renders the drawable.
		if (useDrawable) {
			drawable.setBounds(cx, cy, cx + wrapWidth, cy + entryHeight);
			drawable.draw(canvas);
		}

		if (useText) {
			float textCx = cx + padding.left + textHOofset;
			float textCy = cy + padding.top + vOffset + textAscent;

			canvas.drawText(message, textCx, textCy, paint);
		}

		// Computes the quad size and texture coordinates.
		final float glyphW = wrapWidth;
		final float glyphH = entryHeight;
		// u1/v1 is the far corner and u2/v2 the near one; v is stored as 1 - v to flip the
		// bitmap's top-down rows.
		final float u1 = (cx + wrapWidth) * invWidth;
		final float v1 = (cy + entryHeight) * invHeight;
		final float u2 = cx * invWidth;
		final float v2 = cy * invHeight;

		// A 2x2 vertex grid, one vertex per corner, sized in pixels to match the entry.
		final QuadDrawer quad = QuadDrawer.create(2, 2, 0, 0, 1.0f, 1.0f, false);
		quad.setVertex(0, 0, 0, 0, 0, u2, 1.0f - v1);
		quad.setVertex(1, 0, glyphW, 0, 0, u1, 1.0f - v1);
		quad.setVertex(0, 1, 0, glyphH, 0, u2, 1.0f - v2);
		quad.setVertex(1, 1, glyphW, glyphH, 0, u1, 1.0f - v2);

		// Stores the glyph.
		cursorX = cx + wrapWidth;
		cursorY = cy;
		rowHeight = rh;
		// The crop starts at the entry's bottom row with a negative height, so the texels are read
		// upward and the glyph shows upright.
		glyphs.add(new Glyph(quad, glyphW, glyphH, textAscent, cx,
				cy + entryHeight, wrapWidth, -entryHeight));

		return glyphs.size() - 1;
	}

	public int addText(final GL10 gl, final String message, final Paint paint) {
		return addDrawableWithText(gl, null, message, paint);
	}

	/**
	 * Requires IDLE, so createTexture must already have run; it discards earlier handles and
	 * starts an ARGB_4444 bitmap cleared to transparent.
	 */
	public void beginBuild(final GL10 gl) {
		requireState(STATE_IDLE, STATE_BUILDING);

		glyphs.clear();
		cursorX = 0;
		cursorY = 0;
		rowHeight = 0;

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		bitmap.eraseColor(0);
	}

	/**
	 * Binds the atlas with alpha blending and a white colour, given as 0x10000 because 1.0 is
	 * 0x10000 in 16.16 fixed point. It pushes both matrices and sets an orthographic pixel
	 * projection with its origin at the bottom left; endDraw must pop them.
	 */
	public void beginDraw(final GL10 gl, final float width, final float height) {
		requireState(STATE_IDLE, STATE_DRAWING);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

		// Sets up projection.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, width, 0.0f, height, 0.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Sub-pixel offset.
		gl.glTranslatef(0.375f, 0.375f, 0.0f);
	}

	/**
	 * Floors the position to whole pixels and passes it straight to glDrawTexiOES, which draws in
	 * window coordinates. The GL context must also implement GL11 and GL11Ext, or the casts throw,
	 * and an unknown index throws IndexOutOfBoundsException.
	 */
	public void drawGlyph(final GL10 gl, float x, float y, final int index) {
		requireState(STATE_DRAWING, STATE_DRAWING);

		gl.glPushMatrix();
		x = (float) Math.floor(x);
		y = (float) Math.floor(y);

		gl.glTranslatef(x, y, 0.0f);

		final Glyph glyph = glyphs.get(index);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
				GL11Ext.GL_TEXTURE_CROP_RECT_OES, glyph.crop, 0);
		((GL11Ext) gl).glDrawTexiOES((int) x, (int) y, 0,
				(int) glyph.width, (int) glyph.height);

		gl.glPopMatrix();
	}

	/**
	 * Pops the projection and modelview matrices in the reverse of the order beginDraw pushed
	 * them; GL_TEXTURE_2D stays enabled.
	 */
	public void endDraw(final GL10 gl) {
		requireState(STATE_DRAWING, STATE_IDLE);

		gl.glDisable(GL10.GL_BLEND);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	public float getBaseline(final int handle) {
		return glyphs.get(handle).baseline;
	}

	public float getGlyphHeight(final int handle) {
		return glyphs.get(handle).height;
	}

	public float getGlyphWidth(final int handle) {
		return glyphs.get(handle).width;
	}

	/**
	 * Copies the bitmap into the bound texture and then recycles it; to change the contents, call
	 * beginBuild again and repack every entry.
	 */
	public void uploadTexture(final GL10 gl) {
		requireState(STATE_BUILDING, STATE_IDLE);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		bitmap = null;
		canvas = null;
	}

	/**
	 * Sets IDLE whatever the current state is. Nearest filtering keeps pixel-sized glyphs sharp,
	 * and clamp-to-edge stops neighbouring entries from bleeding in at the borders.
	 */
	public void createTexture(final GL10 oglRef) {
		state = STATE_IDLE;
		final int[] tempId = new int[1];
		oglRef.glGenTextures(1, tempId, 0);
		textureId = tempId[0];
		oglRef.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		oglRef.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

		oglRef.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

		oglRef.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);

		oglRef.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		oglRef.glTexEnvf(GL10.GL_TEXTURE_ENV,
				GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	}

	/**
	 * Deletes the texture only if one was created, and returns to NONE so that a second call does
	 * nothing.
	 */
	public void releaseTexture(final GL10 oglRef) {
		if (oglRef != null && state > STATE_NONE) {
			oglRef.glDeleteTextures(1, new int[] { textureId }, 0);
			state = STATE_NONE;
		}
	}
}
