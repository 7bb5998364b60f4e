package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.os.Build;

import java.util.HashMap;

import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

public class XmdfImageCache{
    /**
     * Cache IDs start at 11 and are never reset except when a new instance is created.
     */
    private static final int IMGCACHE_IMGID_INIT_NO = 11;
    private static final int IMGCACHE_ID_RESTCNT = 100;
    private static XmdfImageCache _instance = null;
    /**
     * Static, so the next ID is shared and continues across getInstance calls.
     */
    private static int _imgId = IMGCACHE_IMGID_INIT_NO;
    private long _restCacheMemSize = 0L;
    private HashMap<Integer, XmdfImageCacheData> _cacheTable = null;

    private void updateRestCacheMemory(long restMemorySize){
        this._restCacheMemSize = restMemorySize;
    }
    private XmdfImageCache(){
        long maxMemorySize = Runtime.getRuntime().maxMemory();
        // The cache budget is 80% of the heap limit. For example, a 256 MB limit allows about
        // 204.8 MB.
        maxMemorySize = maxMemorySize * 8 / 10;
        this.updateRestCacheMemory(maxMemorySize);
        this._cacheTable = new HashMap<Integer, XmdfImageCacheData>();
        _imgId = IMGCACHE_IMGID_INIT_NO;
    }

    public static synchronized XmdfImageCache getInstance() {
        if (_instance == null) {
            _instance = new XmdfImageCache();
        }

        return _instance;
    }
    public synchronized XmdfImageCacheData decodeImage(byte[] imageNo, int len, int dispW, int dispH){
        XmdfImageCacheData cdata = null;
        Bitmap bmdata = null;
        // The ID before this decode; eviction counts back from it.
        int oldImgId = _imgId;

        try {
            // Get an image ID on the cache for the image to which decoding was required.
            int imgId = _imgId++;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT < 26) {
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }

            // Decode an original bitmap.
            bmdata = null;
            try {
                bmdata = BitmapFactory.decodeByteArray(imageNo, 0, len, opt);
            } catch (OutOfMemoryError e) {
                DebugLog.logWarn("File decode error: rest :" + this._restCacheMemSize);
                // Retries once after a gc. A second OutOfMemoryError is an Error, not an
                // Exception, so it propagates to the caller.
                System.gc();
                bmdata = BitmapFactory.decodeByteArray(imageNo, 0, len, opt);
            }
            // Keeps the unscaled bitmap so it can be recycled if scaling creates a new one.
            Bitmap orgdata = bmdata;

            // Remember the original bitmap's hash to tell whether scaling created a new one.
            int hash = bmdata.hashCode();

            // Scale a bitmap with a specified scaling percentage if necessary
            // and store it in a cache. 
            float scaleX = ((float) dispW / bmdata.getWidth());
            float scaleY = ((float) dispH / bmdata.getHeight());
            // Images are only shrunk, never enlarged. Each axis is scaled separately, so the
            // aspect ratio may change.
            if (scaleX < 1 || scaleY < 1) {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);

                // ユーザ定義色空間の場合はsRGBに置き換える
                if (Build.VERSION.SDK_INT >= 26) {
                    ColorSpace color = bmdata.getColorSpace();
                    if (Build.VERSION.SDK_INT >= 29 && color.getId() == ColorSpace.MIN_ID) {
                        bmdata.setColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                    }
                }

                try {
                    bmdata = Bitmap.createBitmap(orgdata, 0, 0, orgdata.getWidth(), orgdata.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    DebugLog.logWarn("Expand decode error: rest :" + this._restCacheMemSize);
                    System.gc();
                    bmdata = Bitmap.createBitmap(orgdata, 0, 0, orgdata.getWidth(), orgdata.getHeight(), matrix, true);
                }
            }
            int decodeHash = bmdata.hashCode();

            // If the hashes differ, a scaled copy was made and the original is freed.
            if (decodeHash != hash) {
                // Since the decoded bitmap is cached, discard an original bitmap. 
                orgdata.recycle();
            } else {
                decodeHash = bmdata.hashCode();
            }

            // Get an estimated value of the cache memory size to use.
            Bitmap.Config config = bmdata.getConfig();
            int bytesPerPix = 0;
            if (config == Bitmap.Config.RGB_565
                    || config == Bitmap.Config.ARGB_4444) {
                bytesPerPix = 2;
            } else if (config == Bitmap.Config.ARGB_8888) {
                bytesPerPix = 4;
            }
            // Unknown configs count as 0 bytes and so take nothing from the budget.
            long size = ((long)bmdata.getWidth() * (long)bmdata.getHeight() * bytesPerPix);

            // Check the remaining memory amount.
            if ((this.getRestCacheMemory() - size) <= 0) {  // 残サイズが必要サイズを下回っている

                // Discard the previous cached information whose ID number is
                // a hundred less than the cache ID number used for the previous decoding. 
                int endimgcnt = oldImgId - IMGCACHE_ID_RESTCNT;
                // Evicts every ID up to 100 below the previous one, oldest first. For example,
                // oldImgId 150 clears IDs 50 down to 1.
                for (int idx = endimgcnt; idx > 0; idx--) {
                    this.removeCache(idx);
                }

                // Check the remaining memory amount again.
                long restMem = this.getRestCacheMemory();
                if ((restMem - size) <= 0) {                 // 残サイズが必要サイズを再確認して下回っている
                    // Because the necessary memory amount cannot be secured,
                    // error handling is executed. 
                    DebugLog.logError("decode error: out of image cache memory:rest "
                            + restMem + " bytes request size :" + size);

                    // Discard the decoded bitmap.
                    bmdata.recycle();
                    return null;
                }
            }

            // Add the decoded bitmap to the cache and define information to use for
            // cache data. 
            cdata = new XmdfImageCacheData();
            cdata.setCacheImage(bmdata);
            cdata.setImgId(imgId);
            // Store the information described above, including image ID, and
            // update the remaining cache memory size by the amount used for cache
            // data.
            this._cacheTable.put(imgId, cdata);
            // Subtracts width times height times bytes per pixel. removeCache adds back row bytes
            // times height, which can differ.
            this.updateRestCacheMemory(this.getRestCacheMemory() - size);
        } catch (Exception e0) {
            DebugLog.logError("decode error:" + e0.getMessage());
        }

        return cdata;
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh cache with the full budget and
     * restarts IDs at 11. Cached bitmaps are not recycled here.
     */
    public void deleteInstance(){

        if(this._cacheTable != null){
            this._cacheTable.clear();
            this._cacheTable = null;
        }
        if(_instance != null){
            _instance = null;
        }

    }

    public Bitmap getImage(int cacheId){

        XmdfImageCacheData cache = this._cacheTable.get(cacheId);
        if(cache != null){
            return cache.getCacheImage();
        }else{
            return null;
        }
    }

    public long getRestCacheMemory(){
        return this._restCacheMemSize;
    }

    /**
     * Frees the bitmap and returns its memory to the budget. Unknown IDs are ignored.
     */
    public void removeCache(int imgId){
        XmdfImageCacheData cache = null;
        cache = this._cacheTable.get(imgId);
        if(cache != null){
            cache = this._cacheTable.remove(imgId);

            Bitmap bm = cache.getCacheImage();
            long size = (long)bm.getRowBytes() * (long)bm.getHeight();
            this.updateRestCacheMemory(this.getRestCacheMemory() + size);

            // Discard the bitmap.
            bm.recycle();
        }
    }
}
