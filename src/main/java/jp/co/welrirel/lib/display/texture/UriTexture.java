/*
 * Decodes an image from a content URI into a bitmap that is down-sampled to roughly fit a target
 * box, 1024 by 1024 unless setSize changes it, for use as a texture keyed by that URI.
 * createBitmap reads the image bounds first, picks a sample size, then reopens the stream and
 * decodes with a six-second cancel timer running. A URI not starting with "content", or any
 * exception, yields null.
 */
package jp.co.welrirel.lib.display.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;

import app.log.Logger;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.lib.util.MathUtil;

public class UriTexture extends Texture2 {
	
	private static final String TAG = "UriTexture";
	
	public static final int DEFAULT_SIZE =  1024;
	
	protected String uri;
	
	@Override
	public String getKey() {
		return uri;
	}
	
	/**
	 * Target box used for sampling; setSize must be called before createBitmap for a new size to
	 * take effect.
	 */
	private int width2 = DEFAULT_SIZE;
	
	private int height3 = DEFAULT_SIZE;
	
	private Context context;
	
	public UriTexture(Context context, String uri) {
		this.context = context;
		this.uri = uri;
	}
	
	@Override
	public Bitmap createBitmap() {
		Bitmap bitmap = null;
		
		try {
			final String uri = this.uri;
			final float w = (float) width2;
			final float h = (float) height3;
			final Context context = this.context;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inDither = false;
			options.inDensity = LayoutScale.screenWidth;
			
			if (uri.startsWith("content")) {
				// First pass only reads the bounds to choose a sample size.
				options.inJustDecodeBounds = true;
				BufferedInputStream bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
				bis.mark(Integer.MAX_VALUE);
				bitmap = BitmapFactory.decodeStream(bis, null, options);
				
				final int width = options.outWidth;
				final int height = options.outHeight;
				// Pairs image sides with box sides by orientation: a landscape image is measured
				// against width2 by height3, a portrait or square one against them swapped; with
				// equal sizes the two cases match.
				float sW = (width > height) ? w : h;
				float sH = (sW == w) ? h : w;
				
				// Example: a 3000x2000 image in the default box gives ceil(3000/1024)=3 and
				// ceil(2000/1024)=2, so 3 goes to MathUtil.nextPowerOfTwo and the result becomes
				// inSampleSize.
				int scale = MathUtil.nextPowerOfTwo(Math.max((int) Math.ceil(width / sW),
						(int) Math.ceil(height / sH)));
				options.inDither = false;
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				// Cancels the decode if it takes too long.
				new Thread("BitmapTimeoutThread") {

					@Override
					public void run() {
						try {
							Thread.sleep(6000);
							options.requestCancelDecode();
						} catch (InterruptedException e) {
							Logger.logError("UriTexture", "thread had been interrupted", e);
						}
					}
				}.start();
				bis.close();
				
				bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
				
				bitmap = BitmapFactory.decodeStream(bis, null, options);
				bis.close();
			} 
			
		} catch (Exception e) {
			Logger.logError("UriTexture", "Unable to load image from URI " + uri, e);
		}
		
		return bitmap;
	}
	
	public void setSize(int w, int h) {
		width2 = w;
		height3 = h;
	}
	
}
