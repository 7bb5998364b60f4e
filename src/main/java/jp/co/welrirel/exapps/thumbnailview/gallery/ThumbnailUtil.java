/*
 * Static helpers for thumbnail display. computeSampleSize turns image bounds into a BitmapFactory
 * inSampleSize, and decodeSampledBitmap uses it in a two-pass decode through BitmapDecoder.
 * shortenTitle and shortenSubtitle cut text to a width count in which a character that encodes to
 * one byte counts 1 and any other counts 2, ending with an ellipsis. ellipsize instead measures
 * pixels with a TextPaint.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextPaint;
import android.text.TextUtils;

import app.log.Logger;

/**
 * サムネイル表示向けのユーティリティクラス
 */
public class ThumbnailUtil {
    private static final String TAG = "Util";

    private static final char ELLIPSIS_CHAR = 0x2026;
    /**
     * The title and subtitle limits are in stringWidth units, not characters: 8 fits eight
     * one-byte characters or four others.
     */
    private static final int SUBTITLE_LIMIT_SMALL = 6; // small size title
                                                       // character limit
    private static final int SUBTITLE_LIMIT_LARGE = 14; // large size title
                                                        // character limit
    private static final int TITLE_LIMIT_SMALL = 8;
    private static final int TITLE_LIMIT_LARGE = 18;
    private static final String ELLIPSIS = String.valueOf(ELLIPSIS_CHAR);

    // インスタンス化不可
    private ThumbnailUtil() {
    }

    // 条件が偽の場合はAssertionErrorを投げる
    public static void ensure(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    // 画像サイズからサンプルサイズの候補を計算
    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest factor that keeps the pixel count at or under maxNumOfPixels.
        // upperBound is the largest factor that keeps both sides at least minSideLength. A value
        // of -1 disables either bound. Example: for 4000x3000 with a cap of 1,000,000,
        // ceil(sqrt(12)) = 4; with a minimum side of 500, min(8, 6) = 6, and 6 is returned because
        // a minimum side was given.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h
                / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
            int maxNumOfPixels) {
        int initialSize = computeRawSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        // Results up to 8 round up to a power of two, so 3 becomes 4 and 6 becomes 8. Larger
        // results round up to a multiple of 8, so 13 becomes 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * 最大文字幅を超える場合、文字列を短縮
     * 
     * @param text
     *            処理対象の文字列
     * @param nMaxWidth
     *            最大文字幅
     * @return 短縮した文字列
     */
    private static String truncateToWidth(String text, int nMaxWidth) {
        // 短縮不要な場合は文字列をそのまま返す
        if (stringWidth(text) <= nMaxWidth) {
            return text;
        }

        // Characters are added while the width plus the next character stays within the limit
        // minus 2. The 2 leaves room for the ellipsis, which itself counts 2. Example with limit
        // 8: "abcdefghij" has width 10, so it becomes "abcdef" plus the ellipsis. The loop stops
        // at the first character that does not fit, and later narrower ones are not tried.
        StringBuilder shortText = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // 最大文字幅を当該文字が超える場合、現時点で文字を追加しない、記号分を考慮して２幅分を引き算
            if (stringWidth(shortText.toString()) + stringWidth(String.valueOf(c)) > nMaxWidth
                    - 2) {
                break;
            }

            shortText.append(c);
        }

        shortText.append(ELLIPSIS);
        return shortText.toString();
    }

    /**
     * 指定幅に収まるよう文字列の末尾を省略する
     * 
     * @param isVertical
     *            縦向きかどうか（テキストサイズの選択に使用）
     * @param isPage
     *            Pageモードかどうか
     * @param text
     *            対象の文字列
     * @param nLineLength
     *            1行の長さ
     * @param nMaxWidth
     *            最大幅
     * @param code
     *            文字コード
     * @return 省略した文字列
     */
    public static String ellipsize(boolean isVertical, boolean isPage, String text, int nLineLength,
            int nMaxWidth, String code) {
        // Measures pixels at text size 20 for vertical and 30 otherwise. With preserveLength true,
        // TextUtils keeps the input's char count and pads the cut part instead of dropping it.
        TextPaint textPaint = createTextPaint(isVertical ? 20 : 30);

        return String.valueOf(TextUtils.ellipsize(text, textPaint, nMaxWidth,
                TextUtils.TruncateAt.END, true, null));
    }

    /**
     * 筐体のサイズに合わせてタイトルを短縮
     * 
     * @param title
     *            処理対象
     * @param isShrink
     *            端末サイズが小さいか否か
     */
    protected static String shortenTitle(String title, boolean isShrink) {
        // A null title gives an empty string, with no ellipsis.
        if (title == null) {
            return "";
        }
        return isShrink ? truncateToWidth(title, TITLE_LIMIT_SMALL)
                : truncateToWidth(title, TITLE_LIMIT_LARGE);
    }

    /**
     * テキストを短縮
     * 
     * @param title
     *            処理対象
     * @param isShrink
     *            端末サイズが小さいか否か
     * 
     */
    protected static String shortenSubtitle(String title, boolean isShrink) {
        if (title == null) {
            return "";
        }
        return isShrink ? truncateToWidth(title, SUBTITLE_LIMIT_SMALL)
                : truncateToWidth(title, SUBTITLE_LIMIT_LARGE);
    }

    /**
     * １文字分の幅を計算
     * 
     * @param c
     *            判定対象文字
     * @return 1:半角、2:全角
     */
    private static int charWidth(char c) {
        // getBytes uses the platform default charset. Under UTF-8, ASCII counts 1 and every other
        // char counts 2.
        byte[] utf8Bytes = String.valueOf(c).getBytes();
        int utf8Length = utf8Bytes.length;

        if (utf8Length == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * 文字幅を計算
     * 
     * @param str
     *            判定対象文字列
     * @return 文字幅
     */
    private static int stringWidth(String str) {
        int width = 0;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            width += charWidth(c);
        }

        return width;
    }

    /**
     * テキスト描画用のオブジェクトを生成
     * 
     * @param textSize
     *            テキストサイズ
     * @return テキスト描画用のオブジェクト
     */
    private static TextPaint createTextPaint(int textSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xffffffff);

        return textPaint;
    }

    public static Bitmap decodeSampledBitmap(int length, int sampleSize, byte[] data,
            BitmapFactory.Options options) {
        if (data == null) {
            return null;
        }

        try {
            if (options == null) {
                options = new BitmapFactory.Options();
            }

            // The first pass reads only the bounds. A cancelled decode or unreadable bounds, where
            // a side is -1, return null before any pixels are allocated. Options passed in by the
            // caller are modified in place.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapDecoder.getInstance().decode(data, options);
            if (options.mCancel)
                return null;

            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                return null;
            }

            // length acts as the minimum side and sampleSize as the pixel cap in
            // computeSampleSize.
            options.inSampleSize = computeSampleSize(options, length, sampleSize);
            options.inJustDecodeBounds = false;

            // The second pass decodes at the computed scale into ARGB_8888. Running out of memory
            // is logged and gives null.
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapDecoder.getInstance().decode(data, options);
        } catch (OutOfMemoryError e) {
            Logger.logErrorWithThrowable(TAG, e, "Got oom exception ");
            return null;
        }
    }
}
