package jp.co.welrirel.android.xmdf;

/**
 * しおり情報
 */
public class BookMark{
	/**
	 * Every setter and the full constructor range-check numeric fields through ArgumentCheck
	 * before assigning, so a rejected value leaves the old field value in place.
	 */
	private long flowID;
	private long charID;
	private int wordID;
	private int blockNo;
	private long offset;
	private java.lang.String sioriString;
	private short secDirStartPos;
	private short secClippingOffset;
	private String topString;
	private String wordString;
	private String contentsName;
	private java.lang.String contentsPassword;
	private long flowIndex;
	private String paramString;
    private boolean noneImageFlag;

	/**
	 * 65535, the unsigned 16-bit maximum; also reused as the upper bound for secDirStartPos and
	 * secClippingOffset.
	 */
	public static final int MAX_WORD_ID = 0x0000FFFF;
	
	/**
	 * Equals Integer.MAX_VALUE, so any non-negative int passes the blockNo check; only negative
	 * values are rejected.
	 */
	public static final int MAX_BLOCK_NO = 0x7FFFFFFF;
	
	/**
	 * Largest unsigned 32-bit value, 4294967295; shared as the upper bound for flowID, charID,
	 * offset and flowIndex, which are held in long so the full unsigned range fits.
	 */
	public static final long MAX_OFFSET = 0xFFFFFFFFl;
	
	/**
	 * Not referenced in this class; kept as a public constant one below MAX_OFFSET.
	 */
	public static final long XE_BOOKMARK_LAST_FLOWID = 0xFFFFFFFEl;;

	public static final long XE_BOOKMARK_LAST_FLOWOFFSET = 0xFFFFFFFEl;;
	
	/**
	 * Lower bound for secClippingOffset only; every other numeric field has a lower bound of 0.
	 */
	public static final int SEC_CLIPPING_OFFSET_MIN = -1;

	/**
	 * blockNoを取得する。
	 * @return blockNo
	 */
	public int getBlockNo() {
		return blockNo;
	}

	/**
	 * charIDを取得する。
	 * @return charID
	 */
	public long getCharID() {
		return charID;
	}

	/**
	 * コンテンツ名を取得する。
	 * @return コンテンツ名
	 */
	public String getContentsName() {
		return contentsName;
	}

	/**
	 * コンテンツ復号鍵を取得する。
	 * @return コンテンツ復号鍵
	 */
	public String getContentsPassword() {
		return contentsPassword;
	}

	/**
	 * flowIDを取得する。
	 * @return flowID
	 */
	public long getFlowID() {
		return flowID;
	}

	/**
	 * flowIndexを取得する。
	 * @return flowIndex
	 */
	public long getFlowIndex() {
		return flowIndex;
	}

	/**
	 * ImageFlagを取得する。
	 * @return ImageFlag
	 */
	public boolean getNoneImageFlag() {
		return noneImageFlag;
	}


	/**
	 * offsetを取得する。
	 * @return offset
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * paramStringを取得する。
	 * @return paramString
	 */
	public String getParamString() {
		return paramString;
	}

	/**
	 * secClippingOffsetを取得する。
	 * @return secClippingOffset
	 */
	public short getSecClippingOffset() {
		return secClippingOffset;
	}

	/**
	 * secDirStartPosを取得する。
	 * @return secDirStartPos
	 */
	public short getSecDirStartPos() {
		return secDirStartPos;
	}

	/**
	 * sioriStringを取得する。
	 * @return sioriString
	 */
	public java.lang.String getSioriString() {
		return sioriString;
	}

	/**
	 * topStringを取得する。
	 * @return topString
	 */
	public String getTopString() {
		return topString;
	}

	/**
	 * wordIDを取得する。
	 * @return wordID
	 */
	public int getWordID() {
		return wordID;
	}

	/**
	 * wordStringを取得する。
	 * @return wordString
	 */
	public String getWordString() {
		return wordString;
	}

	/**
	 * blockNoを設定する。
	 * @param blockNo blockNo
	 * @throws IllegalArgumentException blockNoの引数値が下記以外の場合
	 * 				   			0以上2147483647以下
	 */
	public void setBlockNo(int blockNo) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_BLOCK_NO, blockNo);
		this.blockNo = blockNo;
	}

	/**
	 * charIDを設定する。
	 * @param charID charID
	 * @throws IllegalArgumentException charIDの引数値が下記以外の場合
	 * 				   			0以上4294967295以下の場合
	 */
	public void setCharID(long charID) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		// charID shares the unsigned 32-bit bound MAX_OFFSET, not a bound of its own.
		check.check(0, MAX_OFFSET, charID);
		this.charID = charID;
	}

	/**
	 * コンテンツ名を設定する。
	 * @param contentsName コンテンツ名
	 */
	public void setContentsName(String contentsName) {
		this.contentsName = contentsName;
	}

	/**
	 * コンテンツ復号鍵を設定する。
	 * @param contentsPassword コンテンツ復号鍵
	 */
	public void setContentsPassword(String contentsPassword) {
		this.contentsPassword = contentsPassword;
	}

	/**
	 * flowIDを設定する。
	 * @param flowID flowID
	 * @throws IllegalArgumentException flowIDの引数値が下記以外の場合
	 * 				   			0以上4294967295以下の場合
	 */
	public void setFlowID(long flowID) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_OFFSET, flowID);
		this.flowID = flowID;
	}

	/**
	 * flowIndexを設定する。
	 * @param flowIndex flowIndex
	 * @throws IllegalArgumentException flowIndexの引数値が下記以外の場合
	 * 				   			0以上4294967295以下の場合
	 */
	public void setFlowIndex(long flowIndex) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_OFFSET, flowIndex);
		this.flowIndex = flowIndex;
	}

	/**
	 * ImageFlagを設定する。
	 * @param imageFlag ImageFlag
	 */
	public void setNoneImageFlag(boolean imageFlag) {
		this.noneImageFlag = imageFlag;
	}


	/**
	 * offsetを設定する。
	 * @param offset offset
	 * @throws IllegalArgumentException offsetの引数値が下記以外の場合
	 * 				   			0以上4294967295以下の場合
	 */
	public void setOffset(long offset) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_OFFSET, offset);
		this.offset = offset;
	}
	
	
	/**
	 * paramStringを設定する。
	 * @param paramString paramString
	 */
	public void setParamString(String paramString) {
		this.paramString = paramString;
	}

	/**
	 * secClippingOffsetを設定する。
	 * @param secClippingOffset secClippingOffset
	 * @throws IllegalArgumentException secClippingOffsetの引数値が下記以外の場合
	 * 				   			-1以上65535以下
	 */
	public void setSecClippingOffset(short secClippingOffset)
								throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		// A short can only hold -32768..32767, so the 65535 upper bound never triggers here;
		// values -1..32767 are accepted, and any other negative value fails the lower bound.
		check.check(SEC_CLIPPING_OFFSET_MIN, MAX_WORD_ID, secClippingOffset);
		this.secClippingOffset = secClippingOffset;
	}

	/**
	 * secDirStartPosを設定する。
	 * @param secDirStartPos secDirStartPos
	 * @throws IllegalArgumentException secDirStartPosの引数値が下記以外の場合
	 * 				   			0以上65535以下の場合
	 */
	public void setSecDirStartPos(short secDirStartPos)
							throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		// As with secClippingOffset, a short never exceeds 32767, so in practice this accepts
		// 0..32767 and rejects negatives.
		check.check(0, MAX_WORD_ID, secDirStartPos);
		this.secDirStartPos = secDirStartPos;
	}

	/**
	 * sioriStringを設定する。
	 * @param sioriString sioriString
	 */
	public void setSioriString(String sioriString) {
		this.sioriString = sioriString;
	}

	/**
	 * topStringを設定する。
	 * @param topString topString
	 */
	public void setTopString(String topString) {
		this.topString = topString;
	}
	
	/**
	 * wordIDを設定する。
	 * @param wordID wordID
	 * @throws IllegalArgumentException wordIDの引数値が下記以外の場合
	 * 				   			0以上65535以下の場合
	 */
	public void setWordID(int wordID) throws IllegalArgumentException{
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_WORD_ID, wordID);
		this.wordID = wordID;
	}

	/**
	 * wordStringを設定する。
	 * @param wordString wordString
	 */
	public void setWordString(String wordString) {
		this.wordString = wordString;
	}
	
	/**
	 * BookMarkインスタンス生成する。
	 * @param flowID flowID
	 * @param charID charID
	 * @param wordID wordID
	 * @param blockNo blockNo
	 * @param offset offset
	 * @param sioriString sioriString
	 * @param secDirStartPos secDirStartPos
	 * @param secClippingOffset secClippingOffset
	 * @param topString topString
	 * @param wordString wordString
	 * @param contentsName contentsName
	 * @param contentsPassword contentsPassword
	 * @param flowIndex flowIndex
	 * @param paramString paramString
	 * @throws IllegalArgumentException -引数値が下記以外の場合
	 * 		  -flowIDの引数値が下記以外の場合
	 * 					0以上4294967295以下の場合
	 * 		  -charIDの引数値が下記以外の場合
	 * 					0以上4294967295以下の場合
	 * 		  -wordIDの引数値が下記以外の場合
	 * 					0以上65535以下の場合
	 * 		  -blockNoの引数値が下記以外の場合
	 * 					0以上2147483647以下
	 * 		  -offsetの引数値が下記以外の場合
	 * 					0以上4294967295以下
	 * 		  -secDirStartPosの引数値が下記以外の場合
	 * 					0以上65535以下の場合
	 * 		  -secClippingOffsetの引数値が下記以外の場合
	 * 					-1以上65535以下
	 * 		  -flowIndexの引数値が下記以外の場合
	 * 					0以上4294967295以下の場合
	 */
	public BookMark(long flowID, long charID, int wordID, int blockNo, 
					long offset, java.lang.String sioriString, short secDirStartPos, 
					short secClippingOffset, String topString, String wordString, 
					String contentsName, String contentsPassword, long flowIndex,
					String paramString) 
				throws IllegalArgumentException{
	
		// All checks run before any field is assigned, so a rejected argument leaves no partly
		// built object behind.
		ArgumentCheck check = ArgumentCheck.getInstance();
		check.check(0, MAX_OFFSET, flowID);
		check.check(0, MAX_OFFSET, charID);
		check.check(0, MAX_WORD_ID, wordID);
		check.check(0, MAX_BLOCK_NO, blockNo);
		check.check(0, MAX_OFFSET, offset);
		check.check(0, MAX_WORD_ID, secDirStartPos);
		check.check(SEC_CLIPPING_OFFSET_MIN, MAX_WORD_ID, secClippingOffset);
		// noneImageFlag is not a parameter; it keeps the Java default false.
		check.check(0, MAX_OFFSET, flowIndex);
		
		this.flowID 			= flowID;
		this.charID 			= charID;
		this.wordID 			= wordID;
		this.blockNo 			= blockNo;
		this.offset 			= offset;
		this.sioriString 		= sioriString;
		this.secDirStartPos 	= secDirStartPos;
		this.secClippingOffset 	= secClippingOffset;
		this.topString 			= topString;
		this.wordString 		= wordString;
		this.contentsName 		= contentsName;
		this.contentsPassword 	= contentsPassword;
		this.flowIndex 			= flowIndex;
		this.paramString 		= paramString;
	}
	
	/**
	 * 	初期値でBookMarkを生成する
	 */
	public BookMark(){

	 // コンストラクタ時の設定値
		//0以上4294967295以下
		this.flowID = 0;
	 	//0以上4294967295以下
		this.charID = 0;
	 	//0以上65535以下
		this.wordID = MAX_WORD_ID;
	 	//0以上2147483647以下
		this.blockNo = MAX_BLOCK_NO;
	 	//0以上4294967295以下
		this.offset = MAX_OFFSET;
		this.sioriString = null;
	 	//0以上65535以下
		this.secDirStartPos = 0;
	 	//-1以上65535以下
		this.secClippingOffset = SEC_CLIPPING_OFFSET_MIN;
		this.topString = null;
		this.wordString = null;
		this.contentsName = null;
		this.contentsPassword = null;
	 	//0以上4294967295以下
		this.flowIndex = 0;
		this.paramString = null;
        this.noneImageFlag = false;
	}
	
	/**
	 * Empty body; calling it has no effect.
	 */
	public void showBookmark(BookMark bookMark){

	}

}
