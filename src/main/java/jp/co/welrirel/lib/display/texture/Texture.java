/*
 * Decodes a drawable resource into a bitmap whenever createBitmap is called, and keys the texture
 * by resource id and by whether it is the primary image.
 */
package jp.co.welrirel.lib.display.texture;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture made from a drawable resource. Primary and secondary images of one resource are
 * separate textures.
 */
public class Texture extends Texture2 {

    private final Resources resources;
    private final int resourceId;
    private final boolean primary;
    private final Bitmap.Config config;

    public Texture(Resources resources, int resourceId, boolean isPrimaryImage, Bitmap.Config config) {
        this.resources = resources;
        this.resourceId = resourceId;
        this.primary = isPrimaryImage;
        this.config = config;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String getKey() {
        // Example: resource 42 gives "res:42:1" as primary and "res:42:2" as secondary, so the two
        // images never share a key.
        return "res:" + resourceId + (primary ? ":1" : ":2");
    }

    @Override
    public Bitmap createBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A null config leaves the decoder's default pixel format.
        if (config != null) {
            options.inPreferredConfig = config;
        }
        // Turning off scaling keeps the bitmap at its stored pixel size, whatever the screen
        // density.
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }
}
