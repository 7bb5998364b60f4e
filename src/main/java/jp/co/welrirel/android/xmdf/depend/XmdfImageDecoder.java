/*
 * Decodes image bytes on background threads and hands each result to native code on the thread
 * that created this decoder. AsyncDecodeImage stores a DecodeTask under a new ID in mSparseArray
 * and starts a thread for it. The task either decodes with BitmapFactory into little-endian RGB565
 * bytes or, for decode type 1, goes through XmdfImageCache, then posts itself to mHandler with its
 * ID as the message what. handleMessage passes the task's fields to JNI_AsyncDecodeImageCallBack
 * and drops the entry; cancelling sets the task's flag and removes its queued message and its map
 * entry.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.nio.ByteBuffer;

import jp.co.welrirel.android.xmdf.LoadLibraryHelper;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

public class XmdfImageDecoder {

	/**
	 * Reported when the cache returns nothing, or when the out-of-memory retry in run also fails.
	 */
	private static final int BV_ERROR_ALLOCATE = 0xFFFFFFEF;
	private static final int BV_ERROR = 0xFFFFFF01;
	private static final int BV_NO_ERROR = 0;
	/**
	 * AsyncDecodeImage returns the current value and then increments it, so the first decode gets
	 * ID 0.
	 */
	private int mDecodeID = 0;
	private long heapPtr = 0;

	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;

	private OnDecodeEndListener mOnDecodeEndListener = null;



	private SparseArray<DecodeTask> mSparseArray = new SparseArray<DecodeTask>();
	private DecodeTask mTmpDecodeRun = null;
	/**
	 * The no-argument constructor binds this handler to the looper of the thread that builds the
	 * decoder; each message's what is a decode ID and its obj is the task.
	 */
	private Handler mHandler = new Handler() {
		private DecodeTask pendingDecode = null;

		@Override
		public void handleMessage(Message msg) {
			// releaseMemory nulls mHandler, so messages still queued at that point are ignored.
			if (mHandler == null) {
				return;
			}

			try {
				pendingDecode = (DecodeTask) msg.obj;
				// A task cancelled after it posted still has its entry removed here, but its data
				// never reaches native code.
				if (!pendingDecode.cancelled) {
					AsyncDecodeImageHandler(pendingDecode.pixels, pendingDecode.width, pendingDecode.height, pendingDecode.dataPtr, pendingDecode.errorCode, pendingDecode.decodeType, pendingDecode.imageId);
					mSparseArray.remove(pendingDecode.decodeId);
					pendingDecode.release();
				} else {
					mSparseArray.remove(pendingDecode.decodeId);
					pendingDecode.release();
				}
			} catch(Exception e){
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			} finally {
				mPoweroffSwitch.onResume();
			}
		}

	};
	int mCount = 0;

	public XmdfImageDecoder(Handler handler, XmdfUIBase.OnXmdfExceptionListener listener) {
		super();
		mXmdfExceptionListener = listener;
		mPoweroffSwitch = ActivityCallbacks.createCallback();
	}

	static {
		LoadLibraryHelper.xmdfLoadLibrary();
	}

	public interface OnDecodeEndListener {
		void onDecodeEnd();
	}

	/**
	 * The end listener runs only after the native callback has returned.
	 */
	private void AsyncDecodeImageHandler(byte[] pixels, int width, int height, long dataPtr, int errCode, int decodeType, int imageId) {
		JNI_AsyncDecodeImageCallBack(pixels, width, height, dataPtr, errCode, decodeType, imageId);

		if (mOnDecodeEndListener != null) {
			mOnDecodeEndListener.onDecodeEnd();
		}

		return;
	}

	private void cancelAllDecode() {
		// cancel() removes the entry, so walk from the end to keep indices valid
		for (int i = mSparseArray.size() - 1; i >= 0; i--) {
			mSparseArray.get(mSparseArray.keyAt(i)).cancel();
		}
	}

	/**
	 * Width and height are only used as size limits on the cache path; the result arrives later
	 * through handleMessage.
	 */
	public int AsyncDecodeImage(byte[] data, long dataPtr, int decodeType, int width, int height) {
		mPoweroffSwitch.onStart();
		mTmpDecodeRun = new DecodeTask(data, dataPtr, mDecodeID, decodeType, width, height);
		mSparseArray.append(mDecodeID, mTmpDecodeRun);
		new Thread(mTmpDecodeRun).start();
		return mDecodeID++;
	}

	/**
	 * Unknown or finished IDs are ignored, apart from the onResume call.
	 */
	public void CancelAsyncDecode(int decodeID) {
		if(mSparseArray.get(decodeID)!= null) {
			mSparseArray.get(decodeID).cancel();
		}
		mPoweroffSwitch.onResume();
	}

	private class DecodeTask implements Runnable {
		private boolean	cancelled	= false;

		private byte[] data	= null;
		private long dataPtr = 0;
		private byte[] pixels = null;
		private int width = 0;
		private int height = 0;

		private int errorCode = 0;
		private int decodeId = 0;
		private int decodeType = 0;

		private int imageId = 0;

		private int maxWidth = 0;
		private int maxHeight = 0;

		public DecodeTask(byte[] data, long dataPtr, int decodeId, int decodeType, int width, int height) {
			this.data = data;
			this.dataPtr = dataPtr;
			this.decodeId = decodeId;
			this.decodeType = decodeType;
			this.maxWidth = width;
			this.maxHeight = height;
		}

		/**
		 * Reuses cancel, which clears the result fields and removes the map entry and any queued
		 * message.
		 */
		public void release(){
			cancel();
		}

		private void decode() throws Exception {

			synchronized(this) {
				Bitmap bitmapImage = null;
				ByteBuffer pixelData = null;
				try {
					// decode type 1 goes through the shared image cache
					if (decodeType != 1) {

						BitmapFactory.Options options = new BitmapFactory.Options();
						// RGB_565 is only a preference; if the bitmap comes back in another
						// config, the loop below converts it by hand.
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						if (cancelled) {

							data = null;
							bitmapImage.recycle();
							return;
						}
						width = bitmapImage.getWidth();
						height = bitmapImage.getHeight();
						// Two bytes per pixel, so a 100 by 50 image needs 10000 bytes.
						pixelData = ByteBuffer.allocate(width * height * 2);

						if (cancelled) {
							data = null;
							bitmapImage.recycle();
							bitmapImage = null;
							pixelData.clear();
							return;
						}
						if(bitmapImage.getConfig() == Bitmap.Config.RGB_565){
							bitmapImage.copyPixelsToBuffer(pixelData);
						}else{
							int BlueColor;
							int GreenColor;
							int RedColor;

							int[] colorMap = new int[width * height];
							bitmapImage.getPixels(colorMap, 0, width, 0, 0, width, height);
							int offset = 0;
							// pack ARGB into little-endian RGB565, transparent pixels become white
							byte[] AryPixel = new byte[(width * height * 2)];
							for (int i = 0; i < width * height; i++) {

								if (cancelled) {
									break;
								}

								BlueColor = colorMap[i] & 0x000000ff;
								GreenColor = (colorMap[i] & 0x0000ff00) >>> 8;
								RedColor = (colorMap[i] & 0x00ff0000) >>> 16;

								int alpha = (colorMap[i] & 0xff000000) >>> 24;
								if (alpha == 0) {
									RedColor = 0xFF;
									GreenColor = 0xFF;
									BlueColor = 0xFF;
								} else if (((RedColor & 0xff) == 0xff) && ((GreenColor & 0xff) == 0xff) && ((BlueColor & 0xff) == 0xff)) {
									RedColor = (RedColor & 0xf0);
								}

								// The low byte holds the top five blue bits and green bits 2-4;
								// the high byte holds green bits 5-7 and the top five red bits.
								// For example, opaque red 0xFFFF0000 gives the bytes 0x00 and
								// 0xF8.
								AryPixel[offset] = (byte) ((BlueColor & 0xf8) >>> 3 | ((GreenColor & 0x1c) << 3) & 0xe0);
								offset = offset + 1;
								AryPixel[offset] = (byte) (((GreenColor & 0xe0) >>> 5) | (RedColor & 0xf8));
								offset = offset + 1;
							}
							pixelData.put(AryPixel);
						}
						data = null;
						bitmapImage.recycle();
						bitmapImage = null;

						if (!cancelled) {
							// array() returns the buffer's backing array, so the clear() below
							// only resets the position and leaves pixels intact.
							pixels = pixelData.array();

							errorCode = BV_NO_ERROR;
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage(decodeId, this);
								mHandler.sendMessage(msg);
							}
						}
						pixelData.clear();
					} else {
						// Only the cache ID and size go to native code; pixels is a one-byte
						// placeholder.
						XmdfImageCache cache = XmdfImageCache.getInstance();

						XmdfImageCacheData tmpImgData = cache.decodeImage(data, data.length, maxWidth, maxHeight);
						pixels = new byte[1];
						pixels[0] = 0x00;

						if(tmpImgData != null) {
							if (cancelled) {
								// The cache entry already exists at this point, so a job cancelled
								// in the meantime must remove it.
								cache.removeCache(tmpImgData.getImgId());
								data = null;
								return;
							}

							if (!cancelled) {

								imageId = tmpImgData.getImgId();
								width = tmpImgData.getCacheImage().getWidth();
								height = tmpImgData.getCacheImage().getHeight();
								errorCode = BV_NO_ERROR;

								if (mHandler != null) {
									Message msg = mHandler.obtainMessage(decodeId, this);
									mHandler.sendMessage(msg);
								}
							}
						} else {
							imageId = -1;
							width = 0;
							height = 0;
							pixels = null;

							errorCode = BV_ERROR_ALLOCATE;
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage(decodeId, this);
								mHandler.sendMessage(msg);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// Clears the partial result and rethrows, so run can decide whether to retry.
					DebugLog.logWarn("XmdfDecoder:decode error outofmemory");
					if(bitmapImage != null) {
						bitmapImage.recycle();
					}
					if(pixelData != null) {
						pixelData.clear();
					}
					pixels = null;
					width = 0;
					height = 0;
					errorCode = BV_ERROR;
					throw e;
				}
			}
		}

		public void cancel() {
			cancelled = true;
			pixels = null;
			width = 0;
			height = 0;
			if(mHandler != null) {
				mHandler.removeMessages(decodeId);
			}
			mSparseArray.remove(decodeId);
		}
		@Override
		public void run() {
			try {
				decode();
			} catch (OutOfMemoryError e) {
				// Retries once after a garbage-collection request; a second memory failure is
				// reported as BV_ERROR_ALLOCATE.
				if(!cancelled) {
					try {	
						DebugLog.logWarn("XmdfDecoder:decode outofmemory1 retry");
						System.gc();
						decode();
					} catch (OutOfMemoryError ee) {
						DebugLog.logWarn("XmdfDecoder:decode outofmemory2");
						if(!cancelled){
							errorCode = BV_ERROR_ALLOCATE;
							if(mHandler != null){
								Message msg = mHandler.obtainMessage(decodeId, this);
								mHandler.sendMessage(msg);
							}
						}
					} catch (Exception ee) {
						DebugLog.logWarn("XmdfDecoder:decode exception2");
						if(!cancelled){
							errorCode = BV_ERROR;
							if(mHandler != null){
								Message msg = mHandler.obtainMessage(decodeId, this);
								mHandler.sendMessage(msg);
							}
						}
					}
				}
			} catch (Exception e) {
				DebugLog.logWarn("XmdfDecoder:decode exception1");
				if(!cancelled) {
					errorCode = BV_ERROR;
					if(mHandler != null) {
						Message msg = mHandler.obtainMessage(decodeId, this);
						mHandler.sendMessage(msg);
					}
				}
			}
			data = null;

			// This repeats cancel's cleanup of the map entry and the queued message, now from the
			// worker thread.
			if (cancelled) {
				release();
			}
		}
	}
	public void destroy() {
		cancelAllDecode();
	}

	public long getRestBmpCacheSize() {
		return XmdfImageCache.getInstance().getRestCacheMemory();
	}

	/**
	 * Unlike destroy, this also detaches the handler, so later results are neither posted nor
	 * handled.
	 */
	public void releaseMemory() {
		cancelAllDecode();
		mHandler = null;
		mSparseArray.clear();
		ActivityCallbacks.unregisterCallback(mPoweroffSwitch);
	}

	public void removeCache(int imgId) {
		XmdfImageCache.getInstance().removeCache(imgId);
	}

	public void setHeapPtr(long heapPtr) {
		this.heapPtr = heapPtr;
	}

	private native int JNI_AsyncDecodeImageCallBack(byte[] pixels, int width, int height, long dataPtr, int errCode, int decodeType, int imageId);
	public void setOnDecodeEndListener(OnDecodeEndListener l) {
		mOnDecodeEndListener = l;
	}
	
	private ActivityCallbacks.Callback mPoweroffSwitch;
}
