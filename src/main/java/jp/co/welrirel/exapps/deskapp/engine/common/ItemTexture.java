/*
 * A Texture2 that loads a book entry's image file from disk and reports its load state to the
 * BasicItem that owns it. createBitmap checks the path, extension and existence, and refreshes the
 * entry's fileSize. It then reads only the image bounds, rejects anything wider or taller than 256
 * pixels, and decodes with up to three attempts. updateState caches the ready state that isLoaded
 * returns and calls the owner's onFinish, so setOwner must be called before loading finishes for
 * the owner to be told.
 */
package jp.co.welrirel.exapps.deskapp.engine.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.lib.display.texture.Texture2;
import jp.co.welrirel.lib.util.MathUtil;
import app.log.Logger;

/**
 * 内容物のイメージテクスチャ.
 *
 */
public final class ItemTexture extends Texture2 {
    /** デコードの最大サイズ. */
    private static final int MAX_DECODE_SIZE = 256;
    /** ログ用タグ. */
    private static final String TAG = "ItemTexture";

    /** 最大デコード試行回数 */
    private static final int MAX_DECODE_ATTEMPTS = 3;

    /**
     * テクスチャの最大サイズ.
     */
    private static final int MAX_TEXTURE_SIZE = 256;

    /**
     * 2次元のポイント.
     *
     */
    public static final class Point2 {
        /** テクスチャ幅. */
        public int x;
        /** テクスチャ高さ. */
        public int y;
    }


    /** テクスチャのロード完了の有無. */
    private boolean loaded;

    /** テクスチャを所有している図書オブジェクト. */
    private BasicItem owner;

    /** 画像サイズ. */
    private final Point2 size;

    /** コンテキスト. */
    private Context context;

    /** データアイテム. */
    private final DataItem bookData;

    /**
     * コンストラクタ.<br>指定された表示サイズ、データで初期化します。
     *
     * @param context アプリケーションのコンテキストです。
     * @param size アイテムのテクスチャサイズです。
     * @param bookData アイテムのデータです。
     *
     */
    public ItemTexture(final Context context, final Point2 size,
            final DataItem bookData) {
        this.size = size;
        this.context = context;
        this.bookData = bookData;
    }


    @Override
    public String getKey() {
        // The key is this instance's hashCode in decimal followed by the file path, so two
        // textures for the same file get distinct keys unless their hash codes coincide.
        return hashCode() + bookData.filePath;
    }

    @Override
    public void updateState() {
        super.updateState();
        // loaded changes only here, so isLoaded reports the state as of the last updateState call.
        loaded = isReady();
        BasicItem o = getOwner();
        if (o != null) {
            o.onFinish();
        }
    }

    @Override
    public long getByteSize() {
        // Returns the size last stored in the entry, which createBitmap refreshes, or -1 when
        // there is no entry.
        if (bookData != null) {
            return bookData.fileSize;
        }
        return -1;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public Bitmap createBitmap() {
            DataItem data = bookData;
            if (TextUtils.isEmpty(data.filePath)) {
                Logger.logDebug(TAG, "the item file path is empty.");
                return null;
            } else {
                // The full path must end in .jpeg, .jpg or .png in any letter case, because
                // matches tests the whole string; "cover.PNG" passes and "cover.gif" returns null.
                if (data.filePath != null
                        && (!data.filePath.matches(".*\\.[jJ][pP][eE][gG]"))) {
                    if (!data.filePath.matches(".*\\.[jJ][pP][gG]") && !data.filePath.matches(".*\\.[pP][nN][gG]")) {
                        Logger.logError(TAG, "the item (",
                            data.filePath, ") is not jpg or jpeg.");
                        return null;
                    }
                }
                File imgfile = new File(data.filePath);
                if (!imgfile.exists()) {
                    return null;
                }
                // The size is written back into the DataItem before decoding, so getByteSize
                // reflects the file on disk.
                data.fileSize = MathUtil.getFileSize(data.filePath);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass fills outWidth and outHeight without allocating pixels. Example:
                // a 300×200 image fails the check below and returns null, while 256×256 passes.
                opts.inJustDecodeBounds = true;
                opts.inDensity = LayoutScale.screenWidth;
                opts.inSampleSize = 1;
                BitmapFactory.decodeFile(data.filePath,
                    opts);

                if (opts.outWidth > MAX_DECODE_SIZE
                        || opts.outHeight > MAX_DECODE_SIZE) {
                    Logger.logError(TAG, "the item (",
                            data.filePath,
                             ")'s width(" + opts.outWidth
                              + ") or height( " + opts.outHeight
                              + " ) is out of range.");
                    return null;
                }
                // The options are reset for a real decode into a 32-bit bitmap with a 16 KB
                // temporary buffer.
                opts.inSampleSize = 1;
                opts.inDither = Boolean.FALSE;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inJustDecodeBounds = Boolean.FALSE;
                opts.inTempStorage = new byte[16 * 1024];
                int decodeCount = 0;
                Bitmap bitmap = null;
                // decodeFile returns null on failure instead of throwing, so the loop makes at
                // most three decodes in total and keeps the last result.
                do {
                        bitmap = BitmapFactory.decodeFile(data.filePath,
                                opts);
                } while ((bitmap == null)
                        && (++decodeCount < MAX_DECODE_ATTEMPTS));
                if (bitmap == null) {
                    Logger.logDebug(TAG, "the item path (",
                            data.filePath, ") is decode error.");
                }
                return bitmap;
            }
    }

    /**
     * 図書のデータを取得する.
     *
     * @return 図書のデータ
     */
    public DataItem getBookData() {
        return bookData;
    }

    /**
     * テクスチャを所有しているモデルオブジェクトを取得する.
     *
     * @return {@link BasicItem}
     */
    public BasicItem getOwner() {
        return owner;
    }

    /**
     * テクスチャを所有しているモデルオブジェクトを設定する.
     *
     * @param owner {@link BasicItem}
     */
    public void setOwner(final BasicItem owner) {
        // The owner is notified through onFinish on every updateState; setting null stops those
        // notifications.
        this.owner = owner;
    }

}
