/*
 * Holds one external-character record: its string, height and vertical-writing flag, and
 * optionally its width, converted data size, image kind, raw image bytes and converted image data.
 * The short constructor stores only the first three and zeroes or nulls the rest. The full
 * constructor runs ArgumentCheck range checks before storing anything. The class has no setters,
 * and arrays are stored and returned as the same references, not copies.
 */
package jp.co.welrirel.android.xmdf;

/** 外字情報格納用クラス */
public class GaijiImage {
	private String gaijiString;
	private int gaijiSizeY;
	private boolean gaijiIsVFont;
	private int gaijiSizeX;
	private long gaijiDataSize;
	private int gaijiImgKind;
	private byte[] gaijiData;
	private int[] gaijiEwxImageData;

	public byte[] getGaijiData() {
		return gaijiData;
	}
	public long getGaijiDataSize() {
		return gaijiDataSize;
	}
	public int[] getGaijiEwxImageData() {
		return gaijiEwxImageData;
	}
	public int getGaijiImgKind() {
		return gaijiImgKind;
	}
	public boolean getGaijiIsVFont() {
		return gaijiIsVFont;
	}
	public int getGaijiSizeX() {
		return gaijiSizeX;
	}
	public int getGaijiSizeY() {
		return gaijiSizeY;
	}
	public String getGaijiString() {
		return gaijiString;
	}
	/**
	 * 外字の高さをデータを所持しないクラス生成
	 * <br>
	 * @param gaijiString 外字文字列<br>
	 * @param gaijiSizeY  外字の縦サイズ<br>
	 * @param gaijiIsVFont 縦書きの外字かどうか判定<br>
	 */
	public GaijiImage(String gaijiString, int gaijiSizeY, boolean gaijiIsVFont) {
		/** 引数チェック **/
		ArgumentCheck ac = ArgumentCheck.getInstance();
		// The height is checked against 0 to 65535 before any field is set.
		ac.check(0, 65535, gaijiSizeY);
		/** メンバ変数を設定 **/
		this.gaijiString = gaijiString;
		this.gaijiSizeY = gaijiSizeY;
		this.gaijiIsVFont = gaijiIsVFont;
		// A zero width, zero data size, zero kind and null buffers mark a record that carries only
		// the height.
		this.gaijiSizeX = 0;
		this.gaijiDataSize = 0;
		this.gaijiImgKind = 0;
		this.gaijiData = null;
		this.gaijiEwxImageData = null;
	}
	/**
	 * 外字イメージ生成
	 * <br>
	 * @param gaijiString 外字文字列<br>
	 * @param gaijiSizeY  外字の縦サイズ<br>
	 * @param gaijiIsVFont 縦書きの外字かどうか判定<br>
	 * <br>
	 * @param gaijiSizeX  外字の横サイズ<br>
	 * @param gaijiDataSize  変換イメージデータサイズ<br>
	 * @param gaijiImgKind  外字のイメージ形式(1, 2, 4, 5)<br>
	 * @param gaijiData  外字イメージ原データ<br>
	 * @param gaijiEwxImageData  変換イメージデータ<br>
	 */
	public GaijiImage(String gaijiString, int gaijiSizeY, boolean gaijiIsVFont, int gaijiSizeX, long gaijiDataSize, int gaijiImgKind, byte[] gaijiData, int[] gaijiEwxImageData) {
		/** 引数チェック **/
		ArgumentCheck ac = ArgumentCheck.getInstance();
		ac.check(0, 65535, gaijiSizeY);
		ac.check(0, 65535, gaijiSizeX);
		// The data size may span the full unsigned 32-bit range, which is why it is held in a long
		// rather than an int.
		ac.check(0L, 4294967295L, gaijiDataSize);
		// The image kind must be one of 1, 2, 4 or 5; the two buffers themselves are not checked.
		ac.checkdefineFlag(gaijiImgKind, new int[]{1, 2, 4, 5});

		/** メンバ変数を設定 **/
		this.gaijiString = gaijiString;
		this.gaijiSizeY = gaijiSizeY;
		this.gaijiIsVFont = gaijiIsVFont;
		this.gaijiSizeX = gaijiSizeX;
		this.gaijiDataSize = gaijiDataSize;
		this.gaijiImgKind = gaijiImgKind;
		this.gaijiData = gaijiData;
		this.gaijiEwxImageData = gaijiEwxImageData;
	}
}
