/*
 * Static helpers that keep no state: range clamping for floats and ints, power-of-two tests, a
 * file's size in bytes, and a bitmap downscale that keeps the aspect ratio; clampInt and
 * scaleBitmap only forward to clamp and limitSize.
 */
package jp.co.welrirel.lib.util;

import android.graphics.Bitmap;

import java.io.File;

/** Small numeric and bitmap helpers of the display library. */
public final class MathUtil {

    private MathUtil() {
    }

    public static float clamp(float value, float min, float max) {
        // Min is tested before max, so with min above max the result is min for a value below min
        // and max for any other value: clamp(5, 10, 0) is 10 and clamp(20, 10, 0) is 0.
        return value < min ? min : (value > max ? max : value);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return clamp(value, min, max);
    }

    public static boolean isPowerOfTwo(int n) {
        // n & (n - 1) clears the lowest set bit, so it is zero only when exactly one bit is set: 8
        // & 7 is 0, 12 & 11 is 8. Zero and negatives fail the n > 0 test first.
        return n > 0 && (n & (n - 1)) == 0;
    }

    /** The smallest power of two that is not below n (1 for n below 1). */
    public static int nextPowerOfTwo(int n) {
        int p = 1;
        // Doubles from 1 until it reaches n, so 5 steps through 1, 2, 4 and ends at 8, while 8
        // stops at 8.
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    /** Size of the file in bytes, 0 when there is no path or no file. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0L;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0L;
    }

    /**
     * Scales the bitmap down, keeping its aspect, so that neither side exceeds maxSize. A bitmap
     * that already fits (or null) is returned as it is.
     */
    public static Bitmap limitSize(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxSize && h <= maxSize) {
            return bitmap;
        }
        // The smaller ratio puts the longer side on maxSize: 400x200 with maxSize 100 gives scale
        // 0.25, so the result is 100x50.
        float scale = Math.min((float) maxSize / w, (float) maxSize / h);
        // Rounding is capped at maxSize and floored at 1, so a very thin bitmap never gets a zero
        // side, which createScaledBitmap does not accept.
        int newWidth = Math.max(1, Math.min(maxSize, Math.round(w * scale)));
        int newHeight = Math.max(1, Math.min(maxSize, Math.round(h * scale)));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        return limitSize(bitmap, maxSize);
    }
}
