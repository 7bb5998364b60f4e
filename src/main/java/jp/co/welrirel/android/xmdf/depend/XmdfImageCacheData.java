/*
 * Pairs one cached bitmap with its cache ID. A new object holds ID 0 and no bitmap until the
 * setters are called.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Bitmap;

public class XmdfImageCacheData {
    private int _imgId = 0;
    private Bitmap _cacheImage = null;

    public XmdfImageCacheData() {
        this._imgId = 0;
        this._cacheImage = null;
    }

    public Bitmap getCacheImage() {
        return this._cacheImage;
    }

    public int getImgId() {
        return this._imgId;
    }

    public void setCacheImage(Bitmap cacheImage) {
        this._cacheImage = cacheImage;
    }

    public void setImgId(int imgId) {
        this._imgId = imgId;
    }
}
