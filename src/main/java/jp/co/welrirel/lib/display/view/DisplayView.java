/*
 * Draws the wallpaper chosen in the "desk_wallpaper" preferences as one quad covering the widget
 * at depth 0.9999. When a draw finds no texture, onGesture decodes the resource into static fields
 * shared by all instances, and initTexture pads the bitmap to power-of-two sides. onDraw then
 * retries uploadTexture each frame until the texture is ready, and binds and draws it.
 * refreshWallpaper and clearTexture drop the texture so the next draw rebuilds it, reusing the
 * static bitmap unless the chosen wallpaper changed.
 */
package jp.co.welrirel.lib.display.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import javax.microedition.khronos.opengles.GL11Ext;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import app.log.Logger;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.texture.BitmapTexture;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.MathUtil;
import jp.co.welrirel.util.ResourceIds;

/**
 * A view that draws the selected desk wallpaper as background.
 * 
 */
public class DisplayView extends DisplayWidget {

	private static final String TAG = "BackgroundView";

	private static final float DEPTH = 0.9999f;
	private static Bitmap bitmap;
	private static Texture2 texture2;
	/**
	 * Size of the wallpaper before padding; prepareBitmap gives it to the texture and
	 * uploadTexture uses it for the crop rectangle, so only the image area of a padded bitmap is
	 * shown.
	 */
	private static int wallpaperWidth;
	private static int wallpaperHeight;
	private Texture2 texture = null;
	/**
	 * Captured on the first onDraw or onSurfaceSizeChanged call and used by uploadTexture.
	 */
	private GL11 gl = null;
	/**
	 * Resource id of the wallpaper held in bitmap, or -1 before the first load; a mismatch with
	 * the preference forces a reload.
	 */
	private static int wallpaper_index = -1;
	public static boolean recreate;

	public DisplayView(Context context, RenderTarget renderTarget,
			DisplayFrame parent) {
		super(context, renderTarget, parent);
	}

	@Override
	public boolean onGesture(RenderTarget renderTarget, float duration) {
		// Does work only while texture is null, and always returns false. The static bitmap is
		// decoded again only when the chosen resource changed or the bitmap is missing or
		// recycled; otherwise a new BitmapTexture wraps the cached one.
		if (texture == null) {
			int resId = getWallpaperResId(context);
			if (resId != wallpaper_index || bitmap == null || bitmap.isRecycled()) {
				wallpaper_index = resId;
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inDensity = LayoutScale.screenWidth;
				Bitmap bmp = BitmapFactory.decodeResource(renderTarget.getResources(), resId, bitmapOptions);
				bmp = MathUtil
						.scaleBitmap(bmp, 1024);
				bitmap = bmp;
				if (bitmap != null) {
					wallpaperWidth = bitmap.getWidth();
					wallpaperHeight = bitmap.getHeight();
				}
			}
			texture2 = new BitmapTexture(bitmap);
			initTexture(texture2);
			texture = texture2;
		}
		return false; 
	}
	
	private void prepareBitmap(Texture2 texture2) {
		Bitmap bitmap = null;
		try {
			bitmap = texture2.createBitmap();
			if (bitmap != null) {
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				texture2.width = DisplayView.wallpaperWidth;
				texture2.height = DisplayView.wallpaperHeight;
				// A bitmap with power-of-two sides is used as is; otherwise it is drawn at the
				// top-left of a power-of-two copy and scaleX/scaleY record the fraction it fills,
				// so a 1024x600 image in a 1024x1024 copy gets 1 and 600/1024 ≈ 0.586.
				if (MathUtil.isPowerOfTwo(bitmapWidth)
						&& MathUtil.isPowerOfTwo(bitmapHeight)) {
					texture2.scaleX = 1f;
					texture2.scaleY = 1f;
				} else {
					// Copy into a power-of-two bitmap for the GL texture.
					final int newWidth = MathUtil.nextPowerOfTwo(bitmapWidth);
					final int newHeight = MathUtil
							.nextPowerOfTwo(bitmapHeight);
					Bitmap.Config config = bitmap.getConfig();
					if (config == null) {
						config = Bitmap.Config.ARGB_4444;
					}
					final Bitmap pow2Bitmap = Bitmap.createBitmap(newWidth,
							newHeight, config);
					final Canvas canvas = new Canvas(pow2Bitmap);
					canvas.drawBitmap(bitmap, 0f, 0f, null);
					bitmap.recycle();
					texture2.scaleX = bitmapWidth / (float) newWidth;
					texture2.scaleY = bitmapHeight / (float) newHeight;
					bitmap = pow2Bitmap;
				}
			}
			texture2.bitmap = bitmap;
			// The padded copy also replaces the static bitmap, so later checks in onGesture and
			// refreshWallpaper see it.
			DisplayView.bitmap = bitmap;
		} catch (Exception e) {
			// On failure the texture is left without a bitmap, which makes uploadTexture mark it
			// STATE_FAILED.
			Logger.logError(TAG,
					"the bitmap's width or height are <= 0 ", e);
			bitmap = null;
			texture2.bitmap = bitmap;
		}
	}

	@Override
	public void onDraw(RenderTarget renderTarget, GL11 gl) {
		if (this.gl == null) {
			this.gl = gl;
		}
		if (texture == null) {
			onGesture(renderTarget, 0.0f);
		}
		// Upload is retried every frame until the texture reaches STATE_READY, which is set only after
		// a successful upload.
		if (texture != null && texture.getState() != Texture2.STATE_READY) {
			uploadTexture(texture, new int[1]);
		}

		gl.glEnable(GL10.GL_BLEND);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		renderTarget.beginBatch();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Draws only when bindTexture reports success; the quad spans the widget from 0,0 rather
		// than from x and y.
		if (renderTarget.bindTexture(texture)) {
			FloatRect mode = renderMode;
			renderTarget.setModeColor(mode.left, mode.top, mode.right, mode.bottom);
			renderTarget.drawQuad(0, 0, DEPTH, width, height);
		}
		gl.glDisable(GL10.GL_BLEND);
		// Resets the mode color to white so renderMode does not carry over to later draws.
		FloatRect mode = LayoutScale.colorWhite;
		renderTarget.setModeColor(mode.left, mode.top, mode.right, mode.bottom);

	}

	/**
	 * Uploads level 0 of texture.bitmap with clamped edges and linear filtering. On success the
	 * texture name is stored and the state becomes STATE_READY; a null bitmap on a texture not yet
	 * ready sets STATE_FAILED.
	 */
	private void uploadTexture(Texture2 texture, int[] textureIds) {

		GL11 gl = this.gl;
		Bitmap bitmap = texture.bitmap;

		if (bitmap != null) {
			// Crop rectangle flips the image vertically.
			final int[] cropRect = { 0, wallpaperHeight, wallpaperWidth, -wallpaperHeight };
			gl.glGenTextures(1, textureIds, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			gl.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					cropRect, 0);
			gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			int texError = gl.glGetError();
			// A GL error leaves the texture in STATE_EMPTY, so the next draw tries the upload again.
			if (texError != GL10.GL_NO_ERROR) {
				Logger.logError(TAG,
						"Texture creation fail, glError ", texError);
				gl.glDeleteTextures(1, textureIds, 0);
				texture.deleted = true;
				texture.setState(Texture2.STATE_EMPTY);
			} else {

				texture.textureId = textureIds[0];
				texture.deleted = false;
				texture.setState(Texture2.STATE_READY);
				texture.setGl(gl);
				texture.updateState();
			}
		} else if (texture.getState() != Texture2.STATE_READY) {
			texture.setState(Texture2.STATE_FAILED);
		}
	}

	/**
	 * Null is ignored; otherwise the state becomes STATE_LOADED and the bitmap is padded at once,
	 * before returning.
	 */
	private void initTexture(Texture2 texture) {
		if (texture != null) {
			// STATE_LOADED is set before the bitmap is prepared.
			texture.setState(Texture2.STATE_LOADED);
			prepareBitmap(texture);
		}
	}

	/**
	 * Maps a stored wallpaper_index of 1 to 8 onto its drawable; any other value, including the -1
	 * used when nothing is stored, gives the default wallpaper.
	 */
	public static int getWallpaperResId(Context context) {
		int resId;
		SharedPreferences settings = context.getSharedPreferences("desk_wallpaper", Context.MODE_PRIVATE);
		int wallpaperIndex = settings.getInt("wallpaper_index", -1);
		switch (wallpaperIndex) {
		case 1:
			resId = ResourceIds.DrawableIds.wallpaper_1;
			break;
		case 2:
			resId = ResourceIds.DrawableIds.wallpaper_2;
			break;
		case 3:
			resId = ResourceIds.DrawableIds.wallpaper_3;
			break;
		case 4:
			resId = ResourceIds.DrawableIds.wallpaper_4;
			break;
		case 5:
			resId = ResourceIds.DrawableIds.wallpaper_5;
			break;
		case 6:
			resId = ResourceIds.DrawableIds.wallpaper_6;
			break;
		case 7:
			resId = ResourceIds.DrawableIds.wallpaper_7;
			break;
		case 8:
			resId = ResourceIds.DrawableIds.wallpaper_8;
			break;
		default:
			resId = ResourceIds.DrawableIds.wallpaper_default;
			break;
		}
		return resId;
	}

	/**
	 * Acts only when the preference now names a different resource: it recycles the texture and
	 * the static bitmap and clears both, so the next onDraw loads the new wallpaper, and onGesture
	 * then updates wallpaper_index.
	 */
	public void refreshWallpaper() {
		int resId = getWallpaperResId(this.context);
		if (wallpaper_index != resId) {
			final Texture2 texture2 = this.texture;
			if (texture2 != null) {
				texture2.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			texture = null;
			bitmap = null;
		}
	}

	/**
	 * Registers for touch and rendering, not for key events.
	 */
	@Override
	public void dispatchCommand(RenderTarget target, RenderTarget.DisplayEvent renderQueue) {
		renderQueue.touchTargets.add(this);
		renderQueue.renderTargets.add(this);
	}

	/**
	 * Drops the texture without recycling it; the next onDraw wraps the cached static bitmap again
	 * and uploads it anew.
	 */
	public void clearTexture() {
		texture = null;
	}

	public boolean onSurfaceSizeChanged(RenderTarget renderTarget, GL11 gl,
			int width, int height) {
		if (this.gl == null) {
			this.gl = gl;
		}
		return false;
	}

}
