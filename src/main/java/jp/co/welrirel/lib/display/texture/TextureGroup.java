/*
 * Draws several TextTextures stacked top to bottom into one bitmap of a fixed layout size. Each
 * non-null texture draws at the current origin, then the canvas moves down by (textSize +
 * lineSpacing) * maxLines + spare, e.g. (20 + 0) * 1 + 1 = 21 px. Null entries are skipped without
 * moving.
 */
package jp.co.welrirel.lib.display.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TextureGroup extends Texture2
{
	public static class Size
	{
		public int width = 0;
		public int height = 0;
	}

	private TextTexture[] textures;
	private Size layout;
	@Deprecated
	private String label;
	
	public TextureGroup(TextTexture[] textures_, Size layout_)
	{
		textures = textures_;
		layout = layout_;
	}
	
	@Override
    public String getKey() {
		return hashCode() + (label == null ? "" : label);
    }

    
    @Override
    public Bitmap createBitmap() {
        if (textures == null) return null;
        
        Size size = layout;

        Bitmap bitmap = null;
        // A layout with zero width or height yields null.
        if (size.width > 0 && size.height > 0) {
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 255, 255, 255);
            for (TextTexture texture_ : textures)
            {
            	if (texture_ == null)
            		continue;
            	
            	texture_.draw(canvas);
            	
            	TextTexture.TextStyle style = texture_.getStyle();
            	canvas.translate(0, (style.textSize + style.lineSpacing) * style.maxLines + style.spare);
            }
        }
        return bitmap;
    }

}
