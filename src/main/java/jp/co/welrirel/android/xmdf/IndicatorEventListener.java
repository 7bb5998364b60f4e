/*
 * Declares the callback through which content reports indicator state to the application. It also
 * defines two groups of bit-flag constants, one for page-turn directions and one for book, flow
 * and subflow borders.
 */
package jp.co.welrirel.android.xmdf;

public interface IndicatorEventListener {
	/**
	 * Each TURNPAGE_ value is a distinct single bit, so several can share one int and be tested
	 * with a mask; note that LEFTWARD is 0x0100 and RIGHTWARD is 0x0200.
	 */
	public static final int TURNPAGE_PREVLINE = 0x0001;
	public static final int TURNPAGE_NEXTLINE = 0x0002;
	public static final int TURNPAGE_PREVPAGE = 0x0004;
	public static final int TURNPAGE_NEXTPAGE = 0x0008;
	public static final int TURNPAGE_PREVSUBFLOW = 0x0010;
	public static final int TURNPAGE_NEXTSUBFLOW = 0x0020;
	public static final int TURNPAGE_UPWARD = 0x0040;
	public static final int TURNPAGE_DOWNWARD = 0x0080;
	public static final int TURNPAGE_RIGHTWARD = 0x0200;
	public static final int TURNPAGE_LEFTWARD = 0x0100;
	public static final int TURNPAGE_DIRECTION_V = 0x0400;

	/**
	 * The BORDER_ values reuse the same bits as the TURNPAGE_ values, so the two groups must not
	 * be combined in one int.
	 */
	public static final int BORDER_BOOK_TOP = 0x0001;
	public static final int BORDER_BOOK_END = 0x0002;
	public static final int BORDER_FLOW_TOP = 0x0004;
	public static final int BORDER_FLOW_END = 0x0008;
	public static final int BORDER_SUBFLOW_TOP = 0x0010;
	public static final int BORDER_SUBFLOW_END = 0x0020;
	
	/**
	 * インジゲータの情報をコンテンツ側から受け取るコールバックメソッドです<br>
	 * 
	 * アプリケーション組み込み時に実装してください<br>
	 */
	void updateIndicator(long curIndex, long endIndex, long bookCurrentPosition, int bookLastPosition, int bookIndentNum,
			short velocity, short lineMilli, int defaultGaijiCode, int gaijiName, int GaijiFlag, int nameFlag, boolean useIndentFlag,
			int startCharRate, int randomSeed, int winTimmingCount, String fontPath, 
			int transparent, int nextEffectSpeed, int readrole, String soParam, boolean bytePosBugFlag, boolean decodeFinish,
			boolean direction, boolean vertical); 
}
