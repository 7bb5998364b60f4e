/*
 * Declares the key handling a viewer controller offers: slide, page, line and index keys, eight
 * direction keys, and the enter and clear keys. It also has a query for which direction keys are
 * currently usable. Each movement-key method takes turnPage and preventPgbk flags and returns a
 * boolean. Every movement key has two overloads; the non-direction keys differ by one gaijiCode
 * argument, and the direction keys take either one code or two. The ENABLE_ constants are the
 * values checkDirectionKey reports. Every exception listed is unchecked, so the throws clauses
 * document failures without forcing callers to catch them.
 */
package jp.co.welrirel.android.xmdf;

public interface KeyController {

	// checkDirectionKey の戻り値
	public static final int ENABLE_UP = 0x0001;
	/**
	 * ENABLE_ values are distinct single bits, so several usable directions can be reported
	 * together in one int.
	 */
	public static final int ENABLE_DOWN = 0x0002;
	public static final int ENABLE_LEFT = 0x0004;
	public static final int ENABLE_RIGHT = 0x0008; 


	/**
	 * LOOK_AHEAD_NONE sets no bit; IN and OUT lie above the low 16 bits, clear of every ENABLE_
	 * value.
	 */
	public static final int LOOK_AHEAD_NONE = 0;
	public static final int LOOK_AHEAD_IN = 0x00010000;
	public static final int LOOK_AHEAD_OUT = 0x00020000;

	/** 決定キー動作をクリア */
	void pressClearKey() throws IllegalStateException, RuntimeException;

	/** スライドアップキーに対する処理 */
	boolean pressSlideUpKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** スライドアップキーに対する処理 */
	boolean pressSlideUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** ページアップキーに対する処理 */
	boolean pressPageUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 上行キーに対する処理 */
	boolean pressLineUpKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 上行キーに対する処理 */
	boolean pressLineUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 前索引キーに対する処理 */
	boolean pressPrevIndexKey(boolean turnPage, boolean preventPgbk)
							  throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 前索引キーに対する処理 */
	boolean pressPrevIndexKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 上キーに対する処理 */
	boolean pressUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * This variant takes two code arguments, gaijiCodeAll and gaijiCode14, in place of the single
	 * gaijiCode.
	 */
	boolean pressUpKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 左上キーに対する処理 */
	boolean pressLeftUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressLeftUpKey, in the same form as pressUpKey.
	 */
	boolean pressLeftUpKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 右上キーに対する処理 */
	boolean pressRightUpKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressRightUpKey.
	 */
	boolean pressRightUpKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
					   throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** ページアップキーに対する処理 */
	boolean pressPageUpKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** スライドダウンキーに対する処理 */
	boolean pressSlideDownKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** スライドダウンキーに対する処理 */
	boolean pressSlideDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** ページダウンキーに対する処理 */
	boolean pressPageDownKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** ページダウンキーに対する処理 */
	boolean pressPageDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 下行キーに対する処理 */
	boolean pressLineDownKey(boolean turnPage, boolean preventPgbk)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 下行キーに対する処理 */
	boolean pressLineDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 次索引キーに対する処理 */
	boolean pressNextIndexKey(boolean turnPage, boolean preventPgbk)
							  throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 次索引キーに対する処理 */
	boolean pressNextIndexKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
							throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 下キーに対する処理 */
	boolean pressDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressDownKey, taking gaijiCodeAll and gaijiCode14.
	 */
	boolean pressDownKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 左下キーに対する処理 */
	boolean pressLeftDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressLeftDownKey.
	 */
	boolean pressLeftDownKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 右下キーに対する処理 */
	boolean pressRightDownKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
    					 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressRightDownKey.
	 */
	boolean pressRightDownKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;
	
	/** 左キーに対する処理 */
	boolean pressLeftKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
						throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressLeftKey.
	 */
	boolean pressLeftKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
						throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 右キーに対する処理 */
	boolean pressRightKey(boolean turnPage, boolean preventPgbk, int gaijiCode)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/**
	 * Two-code variant of pressRightKey.
	 */
	boolean pressRightKey(boolean turnPage, boolean preventPgbk, int gaijiCodeAll, int gaijiCode14)
						 throws IllegalStateException, IllegalArgumentException, RuntimeException;

	/** 有効な方向キーを取得する */
	int checkDirectionKey()throws IllegalStateException, RuntimeException;
	
	/** 決定キーに対する処理 */
	int pressEnterKey()throws IllegalStateException, RuntimeException;

	/**
	 * Returns an EventExecInfo, the same type that KeyControlListener.enterKeyPressed receives,
	 * and declares the same exceptions as pressEnterKey.
	 */
	EventExecInfo getEnterKeyEvent() throws IllegalStateException, RuntimeException;
}
