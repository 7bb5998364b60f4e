/*
 * Creates Texture objects from resource IDs on first request and caches them in one of two maps
 * chosen by the primary flag, so one ID can have both a primary and a secondary texture. Each new
 * texture is registered with the owning RenderTarget before it is cached.
 */
package jp.co.welrirel.lib.display;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.SparseArray;

import jp.co.welrirel.lib.display.texture.Texture;

public class TextureCache {
	private Resources resources;
	private RenderTarget owner;
	private SparseArray<Texture> primaryTextures = new SparseArray<Texture>();
	private SparseArray<Texture> secondaryTextures = new SparseArray<Texture>();

	public TextureCache(final Resources resources, final RenderTarget owner) {
		this.resources = resources;
		this.owner = owner;
	}

	private void clearArray(final SparseArray<Texture> array) {
		array.clear();
	}

	/**
	 * Drops the cached references only; textures already registered with the owner stay
	 * registered.
	 */
	public void clear() {
		clearArray(primaryTextures);
		clearArray(secondaryTextures);
	}

	/**
	 * bufferConfig only matters the first time an ID is seen, because later calls return the
	 * cached texture unchanged.
	 */
	public Texture getTexture(final int resourceId,
			final boolean isPrimaryImage,
			Bitmap.Config bufferConfig) {

		SparseArray<Texture> textureArray;
		if (isPrimaryImage) {
			textureArray = primaryTextures;
		} else {
			textureArray = secondaryTextures;
		}

		Texture textureObject = textureArray.get(resourceId);

		// An uncached resource ID of 0 creates nothing and returns null.
		if (textureObject == null && resourceId != 0) {
			textureObject = new Texture(resources, resourceId, isPrimaryImage,
					bufferConfig);

			this.owner.registerTexture(textureObject);
			textureArray.put(resourceId, textureObject);
		}

		return textureObject;
	}
}
