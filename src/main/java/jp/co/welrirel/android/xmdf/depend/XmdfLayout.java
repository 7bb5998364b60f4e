package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class XmdfLayout {

	private static Paint sPaint = new Paint();

	private static Paint sBoldPaint = new Paint();

	private static float[] sWidths = new float[2];

	private static char[] sChar = new char[2];

	private static int sReviseSize = 0;

	private static Typeface[] sTypeface;

	private static final char[] sBoldChar = { '\u3013', '\u0000' };

	private static int sBoldWidth = 0;

	private static XmdfFontInfo sXmdfFontInfo = XmdfFontInfo.getInstace();

	private static String sPrevFontName = "";

	private static int sPrevFontSize = -1;

	private static Rect bounds = new Rect();

	private static Rect boldBounds = new Rect();

	private static Boolean sIsHalfSizeChar = false;


	public static boolean getFontPitchFlag(String fontName) {


		return sXmdfFontInfo.getFontPitchFlag(fontName);
	}

	public static int getPropFontWidth(int fontSize, boolean bold, String fontName, char ch1, char ch2, boolean twoByte) {

		String[] fontNameArray = fontName.split(",");

		Boolean isLMin = false;
		Boolean isLGotic = false;

		String allocationedFontName = fontNameArray[fontNameArray.length - 1];

		for (int cnt = 0; cnt < fontNameArray.length; cnt++) {
			if (fontNameArray[cnt].contains("sans-serif")) {
				if (!(isLMin)) {
					if(fontNameArray[cnt].contains(":en")) {

						if (XmdfFontInfo.is_Latin(ch1, ch2)) {
							allocationedFontName = "opensans-regular.ttf";
						}
						else {
							allocationedFontName = "ipag.ttf";
						}
						isLGotic = true;
					}

					else {
						if (!(isLGotic)) {
							if (ch1 <= 0x24F) {
								allocationedFontName = "GothicP_Latin.ttf";
							} else {
								allocationedFontName = "ipag.ttf";
							}
							isLGotic = true;
						}
					}
				}
			}

			else if (fontNameArray[cnt].contains("serif")) {
				if (!(isLGotic)) {
					if (fontNameArray[cnt].contains(":en")) {

						if (XmdfFontInfo.is_Latin(ch1, ch2)) {
							allocationedFontName = "alfios_r3.otf";
						}
						else {
							allocationedFontName = "aokin-mincho.ttf";
						}
						isLMin = true;
					}

					else {
						if (!(isLMin)) {
							if (ch1 <= 0x24F) {
								allocationedFontName = "MinchoP_Latin.ttf";
							} else {
								allocationedFontName = "aokin-mincho.ttf";
							}
							isLMin = true;
						}
					}
				}
			}
		}

		if (sPrevFontSize == fontSize
			&& allocationedFontName != null && sPrevFontName.equals(allocationedFontName)) {
			;
		}
		else {


			sXmdfFontInfo.fontLockStart(allocationedFontName, fontSize);
			sReviseSize = sXmdfFontInfo.getReviseSize(allocationedFontName, fontSize);
			sPaint.setTypeface(sXmdfFontInfo.getFontTypeface2(allocationedFontName));
			sBoldPaint.setTypeface(sXmdfFontInfo.getFontTypeface2(allocationedFontName));
			sPaint.setTextSize(sReviseSize);
			sBoldPaint.setTextSize(sReviseSize);
			sXmdfFontInfo.fontLockEnd();

			sPrevFontName = allocationedFontName;

			sPrevFontSize = fontSize;

			sPaint.getTextBounds(sBoldChar, 0, 1, bounds);
			sBoldPaint.getTextBounds(sBoldChar, 0, 1, boldBounds);

			sBoldWidth = (boldBounds.right - boldBounds.left) - (bounds.right - bounds.left);
		}

		sChar[0] = ch1;
		sChar[1] = '\0';
		int count = 1;
		if (twoByte) {
			sChar[1] = ch2;
			count = 2;
		}
		int result = sPaint.getTextWidths(sChar, 0, count, sWidths);
		if (result > 1) {

			sWidths[0] += sWidths[1];

		}

		if (bold) {

			sWidths[0] += sBoldWidth;

		}
		return (int) (sWidths[0]);
	}

	public static int getPropFontsWidth(int fontSize, boolean bold, String fontName, char[] chars) {

		float[] widths = new float[chars.length];


		if (sPrevFontSize == fontSize
				&& fontName != null && sPrevFontName.equals(fontName)) {
			;
		} else {

			sXmdfFontInfo.fontLockStart(fontName, fontSize);
			sReviseSize = sXmdfFontInfo.getReviseSize(fontName, fontSize);
			sTypeface = sXmdfFontInfo.getTypeface(fontName);
			sPaint.setTypeface(sTypeface[0]);
			sPaint.setTextSize(sReviseSize);

			sBoldPaint.setTypeface(sTypeface[0]);
			sBoldPaint.setTextSize(sReviseSize);
			sXmdfFontInfo.fontLockEnd();

			sPrevFontName = fontName;
			sPrevFontSize = fontSize;

			sPaint.getTextBounds(sBoldChar, 0, 1, bounds);
			sBoldPaint.getTextBounds(sBoldChar, 0, 1, boldBounds);

			sBoldWidth = (boldBounds.right - boldBounds.left) - (bounds.right - bounds.left);
		}

		int result = sPaint.getTextWidths(chars, 0, chars.length, widths);

		for (int i = 1; i < result; i++) {

			widths[0] += widths[i];

			if (bold) {

				widths[0] += sBoldWidth;
			}
		}
		return (int) (widths[0]);
	}

	public static String getUsableFontName(String fontName) {
		return sXmdfFontInfo.getUsableFontName(fontName);
	}

	public static void init() {

		sXmdfFontInfo = XmdfFontInfo.getInstace();
		sPrevFontName = "";
		sPrevFontSize = -1;
		sBoldPaint.setFakeBoldText(true);
		sBoldWidth = 0;

		sPaint.setTypeface(Typeface.DEFAULT);
		sBoldPaint.setTypeface(Typeface.DEFAULT);
		sPaint.setAntiAlias(true);
		sBoldPaint.setAntiAlias(true);
		sIsHalfSizeChar = false;
	}
	
}
