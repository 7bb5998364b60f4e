/*
 * Wraps a bitmap that already exists as a texture: the bitmap is set at construction, and
 * createBitmap returns that same object.
 */
package jp.co.welrirel.lib.display.texture;

import android.graphics.Bitmap;

/** A texture over a bitmap that the caller has already made. */
public class BitmapTexture extends Texture2 {

    private final Bitmap source;

    public BitmapTexture(Bitmap bitmap) {
        this.source = bitmap;
        this.bitmap = bitmap;
    }

    @Override
    public String getKey() {
        // Keys by this wrapper's identity, not the bitmap's, so two wrappers of one bitmap get
        // different keys.
        return "bitmap:" + System.identityHashCode(this);
    }

    @Override
    public Bitmap createBitmap() {
        return source;
    }
}
