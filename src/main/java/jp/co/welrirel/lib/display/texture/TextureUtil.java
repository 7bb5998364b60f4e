/*
 * Wraps one GL11 context, set through setGl, to prepare, upload, bind and combine Texture2
 * objects. prepareBitmap must run before uploadTexture, because upload reads the bitmap and
 * content size it stores on the texture. setupCombine pairs with disableTexture, which turns
 * texturing off and returns to unit 0.
 */
package jp.co.welrirel.lib.display.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.co.welrirel.lib.util.MathUtil;

public class TextureUtil {

    @SuppressWarnings("unused")
	private static final String TAG = "TextureUtil";

    private GL11 gl;

    /**
     * Binds two textures and sets combining parameter.
     */
    public boolean setupCombine(Texture2 tex1, Texture2 tex2, float ratio) {
        // tex1 is bound on whichever unit is active and tex2 on unit 1. Both binds run even if the
        // first fails, and false is then returned with unit 1 still active.
        GL10 gl_ = gl;
        boolean result = bindTexture(tex1) == 0;
        // Setup second texture.
        gl_.glActiveTexture(GL10.GL_TEXTURE1);
        result &= bindTexture(tex2) == 0;

        if (!result) return false;
        gl_.glEnable(GL10.GL_TEXTURE_2D);
        // GL_INTERPOLATE computes Arg0 * Arg2 + Arg1 * (1 - Arg2). With Arg2 the constant alpha
        // ratio and the default sources texture and previous, ratio 1 shows tex2 and ratio 0 shows
        // the previous unit's result.
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_INTERPOLATE);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL11.GL_INTERPOLATE);
        gl_.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, new float[] { 1, 1, 1, ratio }, 0);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB, GL11.GL_CONSTANT);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB, GL10.GL_SRC_ALPHA);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_SRC2_ALPHA, GL11.GL_CONSTANT);
        gl_.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND2_ALPHA, GL10.GL_SRC_ALPHA);

        return true;
    }

    public int bindTexture(Texture2 texture) {
        // A deleted texture returns GL_INVALID_VALUE without touching GL; otherwise the GL error
        // after binding is returned, 0 on success.
        if (!texture.deleted) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
            return gl.glGetError();
        }
        return GL10.GL_INVALID_VALUE;
    }

    /**
     * Deletes textureId.
     */
    public int deleteTexture(Texture2 texture) {
    	return texture.deleteTexture(gl);
    }

    public boolean prepareBitmap(Texture2 texture) {
        Bitmap bitmap = texture.createBitmap();
        if (bitmap != null) {
            bitmap = MathUtil.limitSize(bitmap, 1024);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            texture.width = w;
            texture.height = h;
            // Non-power-of-two sizes are padded by copying into a larger bitmap at the top left.
            // If nextPowerOfTwo gives 128 x 32 for 100 x 30, scaleX is 100 / 128 = 0.78 and scaleY
            // is 30 / 32 = 0.94.
            if (!MathUtil.isPowerOfTwo(w) || !MathUtil.isPowerOfTwo(h)) {
                w = MathUtil.nextPowerOfTwo(w);
                h = MathUtil.nextPowerOfTwo(h);
                Bitmap.Config config = bitmap.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_4444;
                }
                Bitmap b = Bitmap.createBitmap(w, h, config);
                new Canvas(b).drawBitmap(bitmap, .0f, .0f, null);
                bitmap.recycle();
                bitmap = b;
                texture.scaleX = (float)texture.width / w;
                texture.scaleY = (float)texture.height / h;
            } else {
                texture.scaleX = texture.scaleY = 1;
            }
        }
        // A null result from createBitmap is stored as well, making the return false.
        texture.bitmap = bitmap;
        return texture.bitmap != null;
    }

    public void setGl(GL11 gl2) {
        gl = gl2;
    }
    
    public void disableTexture() {
        GL10 gl10 = gl;
        gl10.glDisable(GL10.GL_TEXTURE_2D);
        gl10.glActiveTexture(GL10.GL_TEXTURE0);
    }
    
    public int uploadTexture(Texture2 texture, int[] pool) {
    	GL11 gl_ = gl;
        Bitmap bitmap = texture.bitmap;
        int textures = 1;
        // setup texture parameter
        int[] param = new int[4];
        param[0] = 0; // 切り抜き矩形の左上X
        param[1] = texture.height; // 切り抜き矩形の左上Y
        param[2] = texture.width; // 切り抜き矩形の幅
        param[3] = -texture.height; // 切り抜き矩形の高さ

        // Create texture
        gl_.glGenTextures(textures, pool, 0);
        // The generated id stays in pool[0] for the caller; this method does not store it in
        // texture.textureId.
        int textureId = pool[0];
        // The crop rect starts at the content height and runs down by that height, so rows are
        // read in reverse order and only the unpadded area is used.
        gl_.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // texture crop setup
        gl_.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, param, 0);
        // Adjusting Texture Parameters
        gl_.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl_.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Texture expand and reducing settings
        gl_.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl_.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        // Returns glGetError after the upload, 0 on success.
        return gl_.glGetError();
    }
}
