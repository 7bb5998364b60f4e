/*
 * Holds static helpers for the bookshelf screens. It keeps shared bitmaps that are decoded lazily
 * once and dropped together by clearBitmapCache. It maps type and sort indices to icons and
 * strings, falling back to a default for unknown indices. It also formats byte counts and GMT date
 * strings, loads size-limited thumbnails that fall back to the default cover, and tests display
 * shape and size, caching the tablet result for the life of the process.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.co.welrirel.util.R;
import app.log.Logger;

public class BookshelfUtil {
	private static final String TAG = "BookshelfUtil";

	private static final int SECONDS_PER_MINUTE = 60;
	private static final int MINUTES_PER_HOUR = 60;

	private static final int TYPE_ONE = 1;
	private static final int TYPE_ZERO = 0;
	private static final int TYPE_ONE_ALT = 1;	// Alternative name for type one ( TYPE_ONE = 1 )
	private static final int TYPE_TWO = 2;
	private static final int TYPE_THREE = 3;
	private static final int TYPE_FOUR = 4;
	private static final int TYPE_FIVE = 5;
	private static final int SORT_KEY_0 = 0;
	private static final int SORT_KEY_1 = 1;
	private static final int SORT_KEY_2 = 2;
	private static final int SORT_KEY_3 = 3;
	private static final int SORT_KEY_4 = 4;
	private static final int SORT_KEY_5 = 5;
	private static final int SORT_KEY_6 = 6;
	private static final int SORT_KEY_7 = 7;

	public static final int DISPLAY_GRID = 0;
	public static final int DISPLAY_LIST = 1;
	public static final int DISPLAY_SHELF = 2;
	public static final int DISPLAY_COVER = 4;

	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";		//　日時フォーマット
	public static final String DATE_TIME_MINUTE_FORMAT = "yyyy/MM/dd HH:mm";	// 日時フォーマット（分単位まで）
	public static final String DATE_FORMAT = "yyyy/MM/dd";						// 日付フォーマット（日付のみ）
	public static final String GMT_ZONE_ID = "Etc/GMT";							// タイムゾーン（GMTを指定）

	/**
	 * Images wider or taller than this many pixels are never decoded; loadThumbnail returns the
	 * default cover for them instead.
	 */
	private static final int THUMBNAIL_MAX_SIZE = 200;
	private static final float ASPECT_TOLERANCE = 0.05f;

	/**
	 * These four bitmaps are shared by every caller and are decoded from the given Context's
	 * resources on first use.
	 */
	private static Bitmap defaultCoverBitmap;
	private static Bitmap folderBitmap;
	private static Bitmap bookBitmap;
	private static Bitmap noImageBitmap;
	/**
	 * Once tabletChecked is true, cachedIsTablet is returned and never recomputed, even if a
	 * different Display is passed.
	 */
	private static boolean	cachedIsTablet;
	private static boolean	tabletChecked;

	private BookshelfUtil() {}

	public static String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * This only nulls the references. The next getter call decodes a fresh bitmap, and
	 * isDefaultCover returns false until then.
	 */
	public static void clearBitmapCache() {
		defaultCoverBitmap = null;
		folderBitmap = null;
		noImageBitmap = null;
		bookBitmap = null;
	}

	/**
	 * Any index outside 0 to 5, for example 6 or -1, gets the type 0 icon.
	 */
	public static int getResIdForIndex(int i) {
		switch (i) {
		case TYPE_ZERO:
			return R.drawable.type_icon_0;
		case TYPE_ONE_ALT:
			return R.drawable.type_icon_1;
		case TYPE_TWO:
			return R.drawable.type_icon_2;
		case TYPE_THREE:
			return R.drawable.type_icon_3;
		case TYPE_FOUR:
			return R.drawable.type_icon_4;
		case TYPE_FIVE:
			return R.drawable.type_icon_5;
		default:
			return R.drawable.type_icon_0;
		}
	}

	/**
	 * Like getResIdForIndex, any index outside 0 to 5 gets the type 0 name.
	 */
	public static String getStringForIndex(Context context, int i) {
		switch (i) {
		case TYPE_ZERO:
			return context.getString(R.string.type_name_0);
		case TYPE_ONE_ALT:
			return context.getString(R.string.type_name_1);
		case TYPE_TWO:
			return context.getString(R.string.type_name_2);
		case TYPE_THREE:
			return context.getString(R.string.type_name_3);
		case TYPE_FOUR:
			return context.getString(R.string.type_name_4);
		case TYPE_FIVE:
			return context.getString(R.string.type_name_5);
		default:
			return context.getString(R.string.type_name_0);
		}
	}

	public static Bitmap getNoImageBitmap(Context context) {
		if (noImageBitmap == null) {
			noImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
		}
		return noImageBitmap;
	}

	public static String getStatusText(Context context, int status) {
		// Only status 0 maps to the sideload text; every other value, including negatives, gets
		// the other text.
		return ((status == 0) ? context.getString(R.string.status_sideload) : context.getString(R.string.status_other));
	}

	/**
	 * Sizes under 1024 print as a whole number followed by the localized byte unit, and negative
	 * sizes also take this branch. Larger sizes are divided into KB, MB or GB and passed to
	 * formatSizeValue with a literal unit suffix. For example, 5000 bytes gives 4.8828125 KB,
	 * which goes to the two-decimal branch and prints as "4.87KB".
	 */
	public static String formatFileSize(Context context, long fileSize) {
		StringBuffer formatedStr = new StringBuffer("");

		if (fileSize < 1024) {
			formatedStr.append(fileSize);
			formatedStr.append(context.getString(R.string.unit_byte));
		} else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
			formatedStr = formatSizeValue((double) fileSize / 1024, "KB");
		} else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
			formatedStr = formatSizeValue((double) fileSize / (1024 * 1024), "MB");
		} else {
			formatedStr = formatSizeValue((double) fileSize / (1024 * 1024 * 1024), "GB");
		}
		return formatedStr.toString();
	}
	private static final int BYTES_PER_KB = 1024;
	private static final int DECIMAL_SIZE_LIMIT = 10;
	private static final int WHOLE_SIZE_LIMIT = 100;
	private static final float SIZE_TOLERANCE = 0.005f;
	private static StringBuffer formatSizeValue(double size, String format) {
		StringBuffer formatedStr = new StringBuffer("");
		// A small amount is subtracted before truncating to two decimals with ROUND_DOWN, so the
		// digits shown never round up.
		if (size >= 1 && size < DECIMAL_SIZE_LIMIT) { // 1～10未満
			formatedStr.append(BigDecimal.valueOf(size - SIZE_TOLERANCE).
					setScale(2, BigDecimal.ROUND_DOWN).toString());
			formatedStr.append(format);
		} else if (size >= DECIMAL_SIZE_LIMIT && size < WHOLE_SIZE_LIMIT) { // 10～100未満
			formatedStr.append(BigDecimal.valueOf(size - 0.05f).
					setScale(1, BigDecimal.ROUND_DOWN).toString());
			formatedStr.append(format);
		} else { // 100以上
			// Values of 100 or more drop the fraction through the cast, so 512.9 prints as "512".
			formatedStr.append((long) size);
			formatedStr.append(format);
		}
		return formatedStr;
	}

	public static Bitmap getFolderBitmap(Context context) {
		if (folderBitmap == null) {
			folderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
		}
		return folderBitmap;
	}

	/**
	 * The input must be in DATE_TIME_FORMAT and is read as GMT. The output uses the given pattern
	 * in whatever time zone that pattern carries. If parsing fails, the exception is logged and
	 * the input string is returned unchanged.
	 */
	public static String reformatGmtDate(DateFormat pattern, String arg) {
		String str = null;

		try {
			DateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
			format.setTimeZone(TimeZone.getTimeZone(GMT_ZONE_ID));
			str = pattern.format(format.parse(arg));
		} catch (ParseException e) {
			Logger.logErrorWithThrowable(TAG, e, "ParseException");
			str = arg;
		}
		return str;
	}

	/**
	 * Unknown sort keys get the name-ascending icon, the same icon as key 1.
	 */
	public static int getSortNameResId(int sortKey) {
		switch (sortKey) {
		case SORT_KEY_0: // 書名降順
			return R.drawable.name_desc;
		case SORT_KEY_1: // 書名昇順
			return R.drawable.name_asc;
		case SORT_KEY_2: // 日付降順
			return R.drawable.date_desc;
		case SORT_KEY_3: // 日付昇順
			return R.drawable.date_asc;
		case SORT_KEY_4: // 冊数降順
			return R.drawable.file_count_desc;
		case SORT_KEY_5: // 冊数昇順
			return R.drawable.file_count_asc;
		case SORT_KEY_6: // サイズ降順
			return R.drawable.file_size_desc;
		case SORT_KEY_7: // サイズ昇順
			return R.drawable.file_size_asc;
		default:
			return R.drawable.name_asc;
		}
	}

	public static Bitmap getBookBitmap(Context context) {
		if (bookBitmap == null) {
			bookBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.book);
		}
		return bookBitmap;
	}

	public static Bitmap getDefaultCoverBitmap(Context context) {
		if (defaultCoverBitmap == null) {
			defaultCoverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
		}
		return defaultCoverBitmap;
	}

	/**
	 * A null name, a missing file, an oversized image or a failed decode each return the shared
	 * default cover, never null.
	 */
	public static Bitmap loadThumbnail(Context context, String fileName, boolean doScale) {
		if (fileName == null) {
			return getDefaultCoverBitmap(context);
		}

		File coverFile = new File(fileName);
		if (!coverFile.exists()) {
			return getDefaultCoverBitmap(context);
		}

		Bitmap coverBmp = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight; no pixel data
		// is loaded.
		BitmapFactory.decodeFile(fileName, opt);

		// そもそも巨大な画像を読ませない
		if (opt.outWidth <= THUMBNAIL_MAX_SIZE && opt.outHeight <= THUMBNAIL_MAX_SIZE) {
			// 面積が大きい場合はオプションを指定して読み込む
			int s = opt.outHeight * opt.outWidth;
			// Both branches decode at full resolution. For example, with doScale set, a 61x60
			// image has area 3660 and decodes through the reused options with sample size 1, while
			// a 60x60 image uses the plain decode.
			if (doScale && s > 3600) {
				opt.inJustDecodeBounds = false;
				opt.inSampleSize = 1;
				coverBmp = BitmapFactory.decodeFile(fileName, opt);
			} else {
				coverBmp = BitmapFactory.decodeFile(fileName);
			}
		}

		if (coverBmp != null) {
			return coverBmp;
		}
		return getDefaultCoverBitmap(context);
	}

	/**
	 * 引数に与えられたDisplayオブジェクトの実サイズから、
	 * 幅が高さ以上（横長）の場合はtrueを返却する
	 *
	 * @param display
	 * @return boolean
	 */
	public static boolean isPortrait(Display display) {
		Point point = new Point();
		// getRealSize reports the whole display, system bars included, so a square display also
		// returns true.
		display.getRealSize(point);
		int width = point.x;
		int height = point.y;

		return (width >= height) ? true : false;
	}

	/**
	 * 引数に与えられた文字列がnullまたは空白のみかを判定する
	 *
	 * @param obj
	 * @return boolean
	 */
	public static boolean isEmpty(String obj) {
		// Strings made only of whitespace, such as "  ", count as empty.
		return (obj == null || obj.trim().length() == 0) ? true : false;
	}

	/**
	 * 引数に与えられたBitmapがデフォルト表紙画像かを判定する
	 *
	 * @param bitmap
	 * @return boolean
	 */
	public static boolean isDefaultCover(Bitmap bitmap) {
		// This returns false whenever the cache is empty, for example after clearBitmapCache, even
		// for a bitmap obtained earlier from getDefaultCoverBitmap.
		return ((defaultCoverBitmap != null) && (defaultCoverBitmap.equals(bitmap))) ? true : false;
	}

	/**
	 * タブレット判定。
	 *
	 * @return タブレットであればtrue
	 */
	public static boolean isTablet(Display display) {
		if (tabletChecked) {
			return cachedIsTablet;
		}
		int widthPx = display.getWidth();
		int heightPx = display.getHeight();

		// The sides are swapped so that widthPx holds the shorter side whatever the current
		// orientation.
		if (widthPx > heightPx) {
			int tmp;
			tmp = widthPx;
			widthPx = heightPx;
			heightPx = tmp;
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Dividing pixels by dots per inch gives physical inches. For example, 800x1280 at 160 dpi
		// is 5 by 8 inches, a diagonal of about 9.43, which is at least 8, so the device counts as
		// a tablet.
		float widthDp = widthPx / displayMetrics.xdpi;
		float heightDp = heightPx / displayMetrics.ydpi;
		float dps = (float) Math.sqrt(widthDp * widthDp + heightDp * heightDp);
		cachedIsTablet = dps >= 8.0f;
		tabletChecked = true;
		return cachedIsTablet;
	}
}
