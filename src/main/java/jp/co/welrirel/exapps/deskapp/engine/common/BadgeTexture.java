/*
 * Texture for a badge thumbnail decoded from a data item's file path. createBitmap rejects empty
 * paths, non-jpg/jpeg/png names and images over 256 px on either side, using a bounds-only decode
 * for the size check. It then decodes at full size as ARGB_8888, with up to three attempts.
 * updateState caches readiness for isLoaded and notifies any attached BasicItem through onFinish.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.lib.display.texture.Texture2;
import app.log.Logger;

/**
 * バッジアイコン用のテクスチャクラス
 *
 */
public final class BadgeTexture extends Texture2 {

    /**
     * ログ用タグ
     */
    private static final String TAG = "BadgeTexture";

    /**
     * リトライ回数の最大値
     */
    private static final int MAX_DECODE_ATTEMPTS = 3;

    /**
     * 読み込み上限サイズ
     */
    private static final int MAX_SIZE = 256;

    /**
     * 表示したいサムネイル・アイテム
     */
    private final DataItem item;

    /**
     * 読み込完了
     */
    private boolean ready;

    /**
     * 紐付け対象のエンジンオブジェクト
     */
    private BasicItem engine;

    /**
     * コンストラクタ
     *
     * @param item
     *            表示したいサムネイル・アイテム
     */
    public BadgeTexture(final DataItem item) {
        super();
        this.item = item;
    }

    /**
     * @see Texture2#getKey()
     */
    @Override
    public String getKey() {
        // An int plus a String concatenates. A hash code of 12345 with "/a.png" gives the key
        // "12345/a.png".
        return hashCode() + item.filePath;
    }

    /**
     * @see Texture2#onLoaded()
     */
    @Override
    public void updateState() {
        super.updateState();
        // Readiness is read after super.updateState so that isLoaded reflects the state just set.
        ready = isReady();

        final BasicItem engine = getEngine();
        // Only an engine attached through setEngine is notified. Without one, the update happens
        // silently.
        if (engine != null) {
            engine.onFinish();
        }
    }

    /**
     * @see Texture2#getByteSize()
     */
    @Override
    public long getByteSize() {
        // Falls back to -1 only when the item is null. Otherwise the size comes from the item's
        // recorded file size.
        long ret = -1;

        if (item != null) {
            ret = item.fileSize;
        }

        return ret;
    }

    /**
     * @see Texture2#isLoaded()
     */
    @Override
    public boolean isLoaded() {
        // ready is set when updateState reports the texture uploaded and ready.
        return ready;
    }

    /**
     * @see Texture2#decodeBitmap()
     */
    @Override
    public Bitmap createBitmap() {

        // ファイルパスで読込する
        final DataItem filePath = item;
        Bitmap bmp = null;

        // ファイルパスが無い場合は処理無し
        if (TextUtils.isEmpty(filePath.filePath)) {
            Logger.logError(TAG, "the item file path is empty.");
            return bmp;
        }

        // jpg・png以外ならば処理なし
        if (filePath.filePath != null) {
            // matches() must match the whole string, so the extension must end the path. Letters
            // may be any case: "a.JPG" passes, but "a.gif" and "a.png.bak" are rejected.
            if (!filePath.filePath.matches(".*\\.[jJ][pP][eE][gG]") //$NON-NLS-1$
                    && !filePath.filePath.matches(".*\\.[jJ][pP][gG]") //$NON-NLS-1$
                    && !filePath.filePath.matches(".*\\.[pP][nN][gG]")){
                Logger.logError(TAG, "the item (", filePath.filePath, ") is not jpg or jpeg."); //$NON-NLS-1$ //$NON-NLS-2$
                return bmp;
            }
        }

        // 画像の読込
        BitmapFactory.Options options = new BitmapFactory.Options();

        // In bounds-only mode, decodeFile allocates no pixels and just fills outWidth and
        // outHeight for the size check below.
        options.inJustDecodeBounds = true;
        options.inDensity = LayoutScale.screenWidth;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath.filePath, options);

        // テクスチャサイズ制限を超えた場合は処理無し
        if ((options.outWidth > MAX_SIZE) || (options.outHeight > MAX_SIZE)) {
            Logger.logError(TAG, "the item (", filePath.filePath, ")'s width(" + options.outWidth + ") or height( " + options.outHeight + " ) is out of range."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return bmp;
        }

        // 縮尺しない
        options.inSampleSize = 1;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Bounds mode is switched off so the next decode returns actual pixels.
        options.inJustDecodeBounds = false;
        // A 16 KB scratch buffer, reused by every decode attempt below.
        options.inTempStorage = new byte[16 * 1024];

        int loopCount = 0;
        // The body runs at least once and stops at the first non-null bitmap. With
        // MAX_DECODE_ATTEMPTS at 3, there are at most three decodes.
        do {
            bmp = BitmapFactory.decodeFile(filePath.filePath, options);
            loopCount++;
        } while ((bmp == null) && (loopCount < MAX_DECODE_ATTEMPTS));

        // デコードに失敗した場合は処理無し
        if (bmp == null) {
            Logger.logError(TAG, "the item path (", filePath.filePath, ") is decode error."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Null for every rejected or failed case, so callers must handle a missing bitmap.
        return bmp;
    }

    public DataItem getItem() {
        return this.item;
    }

    public BasicItem getEngine() {
        return engine;
    }

    public void setEngine(final BasicItem engine) {
        this.engine = engine;
    }

}
