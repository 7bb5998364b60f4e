/*
 * Holds the bitmap, GL texture id, content size and pool bookkeeping for one texture, with
 * subclasses supplying getKey and createBitmap. TextureUtil fills bitmap, width, height and the
 * scales, while callers track progress through setState. recycle recycles the bitmap, deletes the
 * GL texture at most once, zeroes the sizes and returns to STATE_EMPTY.
 */
package jp.co.welrirel.lib.display.texture;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.lib.display.pool.Pool.PoolItem;
import app.log.Logger;

/**
 * OpenGL ES texture backed by a bitmap.
 */
public abstract class Texture2 implements PoolItem {

    public static interface Listener {
        void onFailed();
        void onReady();
    }

    private static final String TAG = "Texture";

    public GL11 gl;
    public Bitmap bitmap;
    public int textureId;
    
    /**
     * width and height are the content size; scaleX and scaleY are the share of the padded
     * power-of-two texture that content covers, 1 when no padding was needed.
     */
    public int width;
    public int height;
	public float scaleX;
	public float scaleY;

	public static final int STATE_EMPTY = 0, STATE_LOADING = 1, STATE_LOADED = 2, STATE_READY = 3, STATE_FAILED = 4;
	private int state = STATE_EMPTY;

	private int weight = 1;

    public boolean deleted;
    private Listener listener;
    
    private boolean pinned = false;

    @Override
    public abstract String getKey();

    public abstract Bitmap createBitmap();

    private void release(GL11 gl_) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        // The deleted flag prevents a second glDeleteTextures for the same id; deleteTexture sets
        // it as well.
        if (!deleted) {
        	deleteTexture(gl_);
            deleted = true;
        }
        width = height = 0;
        scaleX = scaleY = 0;
        setState(STATE_EMPTY);
    }

    public long getByteSize() {
        return -1;
    }

    /**
     * Deletes textureId.
     */
    public int deleteTexture(GL11 gl_) {

        // Without a GL context it returns 0 and neither deletes nor sets deleted.
        if (gl_ == null)
            return 0;

        int[] list = { textureId };
        gl_.glDeleteTextures(1, list, 0);
        int error = gl_.glGetError();
        if (error != 0)
        {
        	Logger.logError(TAG, "It's error to delete texture id=" + textureId + ", error code=" + error);
        }
        // deleted is set even when glGetError reports a failure; the returned code is that GL
        // error, 0 on success.
        deleted = true;
        return error;
    }

    public final int getHeight() {
        return height;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final int getState() {
        return state;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Notifies the listener of the current state.
     */
    public void updateState() {
        // Only FAILED and READY reach the listener; any other state notifies nothing.
        if (listener != null) {
            switch (state) {
                case STATE_FAILED:
                    listener.onFailed();
                    break;
                case STATE_READY:
                    listener.onReady();
                    break;
            }
        }
    }
    
    /**
     * Returns whether texture bitmap is deferred creation
     */
    public boolean isDeferred() {
    	return false;
    }
    
    /**
     * Returns whether texture is ready to draw.
     * @return ready or not.
     */
    public final boolean isReady() {
        return state == Texture2.STATE_READY;
    }

    /** Whether the texture is loaded and can be drawn; the desk's name for isReady. */
    public boolean isLoaded() {
        return isReady();
    }
    
    public void setListener(Listener listener_) {
        listener = listener_;
    }

    @Override
	public String toString() {
		return getKey() + "," + getWeight();
	}

	public void setGl(GL11 gl2) {
        gl = gl2;
    }

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public void recycle() {
		release(gl);
	}

	@Override
	public boolean isPinned() {
		return pinned;
	}

	@Override
	public void setPinned(boolean pin) {
		pinned = pin;
	}

	@Override
	public boolean isLoading() {
		// Both LOADING and LOADED count as pending, so a loaded but not yet ready texture still
		// reports loading.
		return (state == STATE_LOADING || state == STATE_LOADED);
	}

	@Override
	public void setWeight(int weight) { 
		this.weight = weight;
	}

    // The desk's names: a level or priority is the texture's weight in the pool.
    public void setLevel(int level) { setWeight(level); }
    public void setPriority(int priority) { setWeight(priority); }
    public void touch(int level) { setWeight(level); }
    public boolean hasPendingLoad() { return isLoading(); }
}
