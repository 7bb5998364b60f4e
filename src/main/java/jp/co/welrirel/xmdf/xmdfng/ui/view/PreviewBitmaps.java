package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.graphics.Bitmap;

/**
 * プレビュー用の bitmap を2つ保持する
 *
 */
public class PreviewBitmaps {

    /** 1つ目の bitmap */
    private Bitmap firstBitmap = null;
    /** 2つ目の bitmap */
    private Bitmap secondBitmap = null;

    /**
     * 初期化
     */
    private void initialize() {
        clearBitmaps();
    }

    /**
     * bitmap のクリア
     */
    public void clearBitmaps() {
        setFirstBitmap(null);
        setSecondBitmap(null);
    }

    /**
     * 初期化処理を呼び出す
     *
     */
    public PreviewBitmaps() {
        initialize();
    }

    /**
     * 保持する bitmap を解放して初期化する
     *
     */
    public void reset() {
        clearBitmaps();
    }

    /**
     * 1つ目の bitmap を返す
     *
     * @return 1つ目の bitmap
     */
    public Bitmap getFirstBitmap() {
        return firstBitmap;
    }

    /**
     * 2つ目の bitmap を返す
     *
     * @return 2つ目の bitmap
     */
    public Bitmap getSecondBitmap() {
        return secondBitmap;
    }

    /**
     * 1つ目の bitmap を設定する(コピーを保持する)
     * @param aBitmap 設定する bitmap
     */
    public void setFirstBitmap(Bitmap aBitmap) {

        // The previous copy is recycled before it is replaced; callers must not keep using a
        // bitmap that was returned earlier.
        if (firstBitmap != null) {
            firstBitmap.recycle();
            firstBitmap = null;
        }

        // A copy is stored, so recycling it never affects the caller's bitmap; null only clears.
        if (aBitmap != null) {
            firstBitmap = Bitmap.createBitmap(aBitmap);
            if (firstBitmap == aBitmap)
                firstBitmap = aBitmap.copy(aBitmap.getConfig(), false);
        }
    }

    /**
     * 2つ目の bitmap を設定する(コピーを保持する)
     * @param aBitmap 設定する bitmap
     */
    public void setSecondBitmap(Bitmap aBitmap) {

        // Same rules as setFirstBitmap: the old copy is recycled and the new one copied.
        if (secondBitmap != null) {
            secondBitmap.recycle();
            secondBitmap = null;
        }

        if (aBitmap != null) {
            secondBitmap = Bitmap.createBitmap(aBitmap);
            if (secondBitmap == aBitmap)
                secondBitmap = aBitmap.copy(aBitmap.getConfig(), false);
        }
    }


}
