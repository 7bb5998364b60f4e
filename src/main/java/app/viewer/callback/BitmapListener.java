/*
 * Receives a bitmap plus a flag; implementations may throw the checked ViewerException.
 */
package app.viewer.callback;

import android.graphics.Bitmap;

import app.viewer.error.ViewerException;

public interface BitmapListener {
	public void onBitmap(Bitmap bitmap, boolean action) throws ViewerException;
}
