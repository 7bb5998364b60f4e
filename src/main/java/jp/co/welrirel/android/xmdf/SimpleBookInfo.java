package jp.co.welrirel.android.xmdf;

/**
 * 書誌情報を保持するクラス<br>
 *<br>
 *	<br>
 *	<h1>概要</h1>
 *		書誌情報のうち数が少なく調査が容易なものを保持<br>
 *		および参照する<br>
 */
public class SimpleBookInfo {
	/** IDタイプ */
	private         String        idType;
	/** ID */
	private         String        id;
	/** タイトル */
	private         String        title;
	/** 著者 */
	private         String        author;
	/** 出版社 */
	private         String        publisher;
	/** URL */
	private         String        url;
	/** 保護タイプ */
	private         short         protectType;
	/** コンテンツ種類 */
	private         String        contentsType;
	/** アーカイブ種類 */
	private         String        archiveType;
	/** メモ */
	private         String        memo;
	/** デフォルトキャラクタコード */
	private         String        defaultCcs;
	/** 商品記号 */
	private         String        productCode;
	/** 前作商品記号 */
	private         String        prevProductCode;
	/** 書店名 */
	private         String        storeName;
	/** 書籍紹介文 */
	private         String        introduction;
	/** 書籍番号 */
	private         String        volumeNo;
	/** 表示サイズX */
	private         short        displaySizeX;
	/** 表示サイズY */
	private         short        displaySizeY;
	/** サムネイル種類 */
	private         long        thumbnailImageType;
	/** サムネイルサイズ */
	private         long        thumbnailImageSize;
	/** サムネイルにて使用する画像 */
	private         byte[]        thumbnailImage;
	/** ブックマーク付加フラグ */
	private         boolean       bookmarkFlag;
	/** 単語帳使用可否フラグ */
	private         boolean       wordBookFlag;
	/** ジャンプ検索ルート使用可否フラグ */
	private         boolean       jumpSearchRootFlag;
	/** ジャンプ検索使用可否フラグ */
	private         boolean       jumpSearchFlag;
	/** 全文検索使用可否フラグ */
	private         boolean       searchAllFlag;
	/** 検索テーブル数 */
	private         short        groupNum;
	/** テーブル種類 */
	private         short[]        tableKind;
	/** ページID */
	private         long[]        pageID;
	/** 入力型 */
	private         short[]        inputType;
	/** 検索テーブル名称 */
	private         String[]    tableName;
	/** サイト名略称 */
	private         String[]    shortTableName;

    /**
     * ファイル種別 不明
     */
	public static final int FILETYPE_UNKNOWN             = 0;
    /**
     * ファイル種別 PNG
     */
	public static final int FILETYPE_IMAGE_PNG           = 1;
    /**
     * ファイル種別 JPEG
     */
	public static final int FILETYPE_IMAGE_JPEG          = 2;
    /**
     * ファイル種別 CCF
     */
	public static final int FILETYPE_IMAGE_CCF           = 3;
    /**
     * ファイル種別 EWXデータ
     */
	public static final int FILETYPE_IMAGE_EWX_DATA      = 4;
    /**
     * ファイル種別 EWXデータ(カラー)
     */
	public static final int FILETYPE_IMAGE_EWX_DATA_COLOR= 5;

    /**
     * 保護状態 フリー
     */
    public static final int XE_PROTECT_FREE        = 0x01;     // 0000 0001
    /**
     * 保護状態 パスワード
     */
    public static final int XE_PROTECT_PASSWORD    = 0x02;     // 0000 0010
    /**
     * 保護状態 ライセンス
     */
    public static final int XE_PROTECT_TICKET      = 0x03;     // 0000 0011
    /**
     * 固定レイアウトヘルプページ
     */
    public static final int XE_STABLE_HELP_PAGE  =      0x04;
    /**
     * 保護状態 パスワード（キーファイル内包型）
     */
    public static final int XE_PROTECT_KEYFILE    =   0x05;
    /**
     * 保護状態 不明
     */
    public static final int XE_PROTECT_OTHER       =   0x00;   // 0000 0000

    /**
     * 記号挿入時種類 終端
     */
    public static final int XE_STABLE_KIND_END = 8;
    /**
     * 記号挿入時種類 記号無し
     */
    public static final int XE_STABLE_KIND_NOKANJI = 64;
    /**
     * 記号挿入時種類 ワイルドカード
     */
    public static final int XE_STABLE_KIND_WILD = 32;
    /**
     * 記号挿入時種類 文字のみ
     */
    public static final int XE_STABLE_KIND_KANJI = 128;
    /**
     * 記号挿入時種類 空白
     */
    public static final int XE_STABLE_KIND_BLANK = 16;

	/**
	 * 書誌情報格納コンストラクタ<br>
	 * @param idType idType<br>
	 * @param id ID<br>
	 * @param title タイトル<br>
	 * @param author 著者<br>
	 * @param publisher 出版社<br>
	 * @param url URL<br>
	 * @param protectType 保護タイプ<br>
	 * @param contentsType コンテンツ種類<br>
	 * @param archiveType アーカイブ種類<br>
	 * @param memo メモ<br>
	 * @param defaultCcs デフォルトキャラクタコード<br>
	 * @param productCode 商品記号<br>
	 * @param prevProductCode 前作商品記号<br>
	 * @param storeName 書店名<br>
	 * @param introduction 書籍紹介文<br>
	 * @param volumeNo 書籍番号<br>
	 * @param displaySizeX 表示サイズX<br>
	 * @param displaySizeY 表示サイズY<br>
	 * @param thumbnailImageType サムネイル種類<br>
	 * @param thumbnailImageSize サムネイルサイズ<br>
	 * @param thumbnailImage サムネイルにて使用する画像<br>
	 * @param bookmarkFlag ブックマーク付加フラグ<br>
	 * @param wordBookFlag 単語帳使用可否フラグ<br>
	 * @param jumpSearchRootFlag ジャンプ検索ルート使用可否フラグ<br>
	 * @param jumpSearchFlag ジャンプ検索使用可否フラグ<br>
	 * @param searchAllFlag 全文検索使用可否フラグ<br>
	 * @param groupNum 検索テーブル数<br>
	 * @param tableKind テーブル種類<br>
	 * @param pageID ページID<br>
	 * @param inputType 入力型<br>
	 * @param tableName 検索テーブル名称<br>
	 * @param shortTableName サイト名略称<br>
	 * <br>
	 */
	public SimpleBookInfo(
			  String        idType,
			  String        id,
			  String        title,
			  String        author,
			  String        publisher,
			  String        url,
			  short          protectType,
			  String        contentsType,
			  String        archiveType,
			  String        memo,
			  String        defaultCcs,
			  String        productCode,
			  String        prevProductCode,
			  String        storeName,
			  String        introduction,
			  String        volumeNo,
			  short          displaySizeX,
			  short          displaySizeY,
			  long        thumbnailImageType,
			  long        thumbnailImageSize,
			  byte[]        thumbnailImage,
			  boolean       bookmarkFlag,
			  boolean       wordBookFlag,
			  boolean       jumpSearchRootFlag,
			  boolean       jumpSearchFlag,
			  boolean       searchAllFlag,
			  short          groupNum,
			  short[]        tableKind,
			  long[]        pageID,
			  short[]        inputType,
			  String[]    tableName,
			  String[]    shortTableName
		) throws IllegalArgumentException, RuntimeException {

        // Every check runs before any field is set, so a rejected argument throws before anything
        // is stored.
        ArgumentCheck check = ArgumentCheck.getInstance();
        // 	保護タイプを判定する
        check.checkdefineFlag(protectType, new int[]{
                                    XE_PROTECT_FREE,     XE_PROTECT_PASSWORD,  XE_PROTECT_TICKET,
                                    XE_PROTECT_KEYFILE,  XE_PROTECT_OTHER});
        // 	表示サイズXを判定する(-32768～32767)
        check.check(-32768, 32767, displaySizeX);
        // 	表示サイズYを判定する(-32768～32767)
        check.check(-32768, 32767, displaySizeY);

        // 	サムネイル種類を判定する
        check.checkdefineFlag((int)thumbnailImageType, new int[]{
        		FILETYPE_UNKNOWN,
        		FILETYPE_IMAGE_PNG,
                FILETYPE_IMAGE_JPEG,
                FILETYPE_IMAGE_CCF
        });
        // サムネイルサイズは0～0xFFFFFFFF
        check.check(0L, 0xFFFFFFFFL, thumbnailImageSize);

        // 	検索テーブル数を判定する(0～0x7fff)
        check.check(0, 0x7fff, groupNum);

        // With a group count of 0 none of the per-table arrays is examined, so they may be null.
        if(groupNum != 0){

    		// テーブル種類を判定する
            //  テーブル種類は以下のON/OFFによる数値組み合わせとなる
            //  終端(bit3), ワイルドカード(bit5),記号無し（bit6),文字のみ（bit7)
            if ( check.checkCount(tableKind.length, groupNum)) {
            	// Each entry must be built only from the listed bits; for example KANJI plus END
            	// gives 0x80 | 0x08 = 136. XE_STABLE_HELP_PAGE (0x04) is also accepted here even
            	// though its name belongs to the protect constants.
            	check.checkflag(tableKind, new int[]{
            			XE_STABLE_KIND_KANJI,
                        XE_STABLE_KIND_NOKANJI,
                        XE_STABLE_KIND_WILD,
                        XE_STABLE_KIND_BLANK,
                        XE_STABLE_KIND_END,
                        XE_STABLE_HELP_PAGE
            	});
            }

            // ページIDは0～0xFFFFFFFF
            if(check.checkCount(pageID.length, groupNum)){
                // Page IDs are unsigned 32-bit values held in a long, so 0xFFFFFFFF (4294967295)
                // is the largest allowed and negatives are rejected.
                check.check(0L, 0xFFFFFFFFL, pageID);
            }

            // Each input type is a combination of the four bits; for example keyboard plus pen
            // gives 0x01 | 0x08 = 9.
            if(check.checkCount(inputType.length, groupNum)){
            	// 入力型 ON/OFFの組み合わせ<br/>
                // XE_FILE_JUMP_INPUT_TYPE_KEYBOARD  0x01<br/>
                // XE_FILE_JUMP_INPUT_TYPE_TEN_KEY   0x02<br/>
                // XE_FILE_JUMP_INPUT_TYPE_BUTTON    0x04<br/>
                // XE_FILE_JUMP_INPUT_TYPE_PEN       0x08<br/>
                check.checkflag(inputType, new int[]{
                		0x01,
                		0x02,
                		0x04,
                		0x08
            	});
            }

            // 検索テーブル名称の配列長を判定する
            check.checkCount(tableName.length, groupNum);
            // サイト名略称の配列長を判定する
            check.checkCount(shortTableName.length, groupNum);
        }

		// Strings and arrays are stored as given; arrays are kept by reference, not copied.
		this.idType            = idType;
		this.id                = id;
		this.title             = title;
		this.author            = author;
		this.publisher         = publisher;
		this.url               = url;
		this.protectType       = protectType;
		this.contentsType      = contentsType;
		this.archiveType       = archiveType;
		this.memo              = memo;
		this.defaultCcs        = defaultCcs;
		this.productCode       = productCode;
		this.prevProductCode   = prevProductCode;
		this.storeName         = storeName;
		this.introduction      = introduction;
		this.volumeNo          = volumeNo;
		this.displaySizeX      = displaySizeX;
		this.displaySizeY      = displaySizeY;
		this.thumbnailImageType= thumbnailImageType;
		this.thumbnailImageSize= thumbnailImageSize;
		this.thumbnailImage    = thumbnailImage;
		this.bookmarkFlag      = bookmarkFlag;
		this.wordBookFlag      = wordBookFlag;
		this.jumpSearchRootFlag= jumpSearchRootFlag;
		this.jumpSearchFlag    = jumpSearchFlag;
		this.searchAllFlag     = searchAllFlag;
		this.groupNum          = groupNum;
		this.tableKind         = tableKind;
		this.pageID            = pageID;
		this.inputType         = inputType;
		this.tableName         = tableName;
		this.shortTableName    = shortTableName;
	}

	/**
	 * アーカイブ種別を取得する<br>
	 *<br>
	 * @return アーカイブの種別を表す文字列<br>
	 */
	public String getArchiveType(){
		return this.archiveType;
	}

	/**
	 * コンテンツ著者情報を取得する<br>
	 * <br>
	 * @return コンテンツの著者を表す文字列<br>
	 */
	public String getAuthor(){
		return this.author;
	}

	/**
	 * ブックマーク機能判定フラグを取得する<br>
	 * <br>
	 * @return ブックマーク機能の有無を表すフラグ<br>
	 */
	public boolean getBookmarkFlag(){
		return this.bookmarkFlag;
	}

	/**
	 * コンテンツ種別を取得する<br>
	 * <br>
	 * @return コンテンツの種別を表す文字列<br>
	 */
	public String getContentsType(){
		return this.contentsType;
	}

	/**
	 * コンテンツ文字コードセット情報を取得する<br>
	 * <br>
	 * @return コンテンツの<br>
	 *          デフォルトキャラクタコードセット情報を保持した<br>
	 *          Stringのオブジェクト<br>
	 */
	public String getDefaultCcs(){
		return this.defaultCcs;
	}

	/**
	 * 表示サイズX(横)を取得する<br>
	 * <br>
	 * @return 表示サイズX(横)<br>
	 */
	public short getDisplaySizeX(){
		return this.displaySizeX;
	}

	/**
	 * 表示サイズY(縦)を取得する<br>
	 * <br>
	 * @return 表示サイズY(縦)<br>
	 */
	public short getDisplaySizeY(){
		return this.displaySizeY;
	}

	/**
	 * 検索テーブル数を取得する<br>
	 * <br>
	 * @return 検索テーブル数<br>
	 */
	public short getGroupNum(){
		return this.groupNum;
	}

	/**
	 * ID情報を取得する<br>
	 * <br>
	 * @return 書籍ID情報を表す文字列<br>
	 */
	public String getID(){
		return this.id;
	}

	/**
	 * IDタイプ文字列を取得する<br>
	 * <br>
	 * @return 書籍IDの種別を表す文字列<br>
	 */
	public String getIDType(){
		return this.idType;
	}

	/**
	 * 指定した検索テーブル番号の入力型を返す<br>
	 *<br>
	 * @param number 検索テーブルの番号<br>
	 *<br>
	 * @return 指定した検索テーブル番号の入力型<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の情報が存在しない場合<br>
	 */
	public short getInputType(short number) throws IllegalArgumentException{
		// The index is checked against this array's own length rather than groupNum.
		ArgumentCheck.getInstance().checkCountFn(this.inputType.length, number);

		return this.inputType[number];
	}

    /**
     * 書籍紹介文を取得する<br/>
     *<br/>
     * @return 書籍紹介文を保持したStringオブジェクト<br/>
     */
    public String getIntroduction(){
        return this.introduction;
    }

	/**
	 * ジャンプ検索可否判定フラグを取得する<br>
	 * <br>
	 * @return ジャンプ検索機能の有無を表すフラグ<br>
	 */
	public boolean getJumpSearchFlag(){
		return this.jumpSearchFlag;
	}

	/**
	 * ジャンプ検索ルート使用可否フラグを取得する<br>
	 * <br>
	 * @return ジャンプ検索ルート機能の有無を表すフラグ<br>
	 */
	public boolean getJumpSearchRootFlag(){
		return this.jumpSearchRootFlag;
	}

	/**
	 * メモを取得する<br>
	 * <br>
	 * @return 書籍のメモを表す文字列<br>
	 */
	public String getMemo(){
		return this.memo;
	}

	/**
	 * 指定した検索テーブル番号のページIDを返す<br>
	 *<br>
	 * @param number 検索テーブルの番号<br>
	 *<br>
	 * @return 指定した検索テーブル番号のページID<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の情報が存在しない場合<br>
	 */
	public long getPageID(short number) throws IllegalArgumentException{
		// Same rule as the other table getters: the index must be below pageID.length.
		ArgumentCheck.getInstance().checkCountFn(this.pageID.length, number);

		return this.pageID[number];
	}

	/**
	 * 前作の商品記号を取得する<br/>
	 *<br/>
	 * @return 前作商品記号を保持した<br/>
	 *          Stringオブジェクト<br/>
	 */
	public String getPrevProductCode(){
		return this.prevProductCode;
	}

	/**
	 * 商品記号を取得する<br/>
	 *<br/>
	 * @return 商品記号を保持した<br/>
	 *          Stringオブジェクト<br/>
	 */
	public String getProductCode(){
		return this.productCode;
	}

	/**
	 * 書籍の保護タイプを取得する<br>
	 *<br>
	 * @return 書籍の保護情報を表す判定値<br>
	 *         <ul>
	 *         <li>{@link #XE_PROTECT_FREE}フリー</li>
	 *         <li>{@link #XE_PROTECT_KEYFILE}パスワード (キーファイル内包型)</li>
	 *         <li>{@link #XE_PROTECT_PASSWORD}パスワード</li>
	 *         <li>{@link #XE_PROTECT_TICKET}ライセンス</li>
	 *         <li>{@link #XE_PROTECT_OTHER}その他</li>
	 *         </ul>
	 */
	public short getProtectType() {
		return this.protectType;
	}

	/**
	 * 発行所情報を取得する<br/>
	 *<br/>
	 * @return 発行所情報を保持したStringオブジェクト<br/>
	 */
	public String getPublisher(){
		return this.publisher;
	}

	/**
	 * 全文検索使用可否フラグを取得する<br>
	 * <br>
	 * @return 全文検索機能の有無を表すフラグ<br>
	 */
	public boolean getSearchAllFlag(){
		return this.searchAllFlag;
	}

	/**
	 * 指定した検索テーブル番号のサイト名略称を返す<br>
	 *<br>
	 * @param number 検索テーブルの番号<br>
	 *<br>
	 * @return 指定した検索テーブル番号のサイト名略称<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の情報が存在しない場合<br>
	 */
	public String getShortTableName(short number) throws IllegalArgumentException{
		ArgumentCheck.getInstance().checkCountFn(this.shortTableName.length, number);

		return this.shortTableName[number];
	}

	/**
	 * 書籍の書店名を取得する<br/>
	 *<br/>
	 * @return 書店名を保持したStringオブジェクト<br/>
	 */
	public String getStoreName(){
		return this.storeName;
	}

	/**
	 * 指定した検索テーブル番号のテーブル種類を返す<br>
	 *<br>
	 * @param number 検索テーブルの番号<br>
	 *<br>
	 * @return 指定した検索テーブル番号のテーブル種類<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の情報が存在しない場合<br>
	 */
	public short getTableKind(short number) throws IllegalArgumentException{
		ArgumentCheck.getInstance().checkCountFn(this.tableKind.length, number);

		return this.tableKind[number];
	}

	/**
	 * 指定した検索テーブル番号の検索テーブル名称を返す<br>
	 *<br>
	 * @param number 検索テーブルの番号<br>
	 *<br>
	 * @return 指定した検索テーブル番号の検索テーブル名称<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の情報が存在しない場合<br>
	 */
	public String getTableName(short number) throws IllegalArgumentException{
		ArgumentCheck.getInstance().checkCountFn(this.tableName.length, number);

		return this.tableName[number];
	}

	/**
	 * サムネイル用画像データを取得する<br/>
	 *<br/>
	 * @return サムネイル用画像データ<br/>
	 */
	public byte[] getThumbnailImage(){
		return this.thumbnailImage;
	}

	/**
	 * サムネイル用画像データサイズを取得する<br/>
	 *<br/>
	 * @return サムネイル用画像データサイズ<br/>
	 */
	public long getThumbnailImageSize(){
		return this.thumbnailImageSize;
	}

	/**
	 * 書籍のサムネイル種類を取得する<br/>
	 *<br/>
	 * @return 書籍のサムネイル情報種類を表す判定値<br/>
	 *         <ul>
	 *         <li>{@link #FILETYPE_IMAGE_CCF} CCF</li>
	 *         <li>{@link #FILETYPE_IMAGE_JPEG} JPEG</li>
	 *         <li>{@link #FILETYPE_IMAGE_PNG}  PNG</li>
	 *         <li>{@link #FILETYPE_UNKNOWN}不明</li>
	 *         </ul>
	 */
	public long getThumbnailImageType(){
		return this.thumbnailImageType;
	}

	/**
	 * タイトルを取得する<br/>
	 *<br/>
	 * @return タイトルを保持したStringオブジェクト<br/>
	 */
	public String getTitle(){
		return this.title;
	}

	/**
	 * URL情報を取得する<br/>
	 *<br/>
	 * @return 書籍URL情報を表す文字列<br/>
	 */
	public String getURL(){
		return this.url;
	}

	/**
	 * 書籍番号を取得する<br/>
	 *<br/>
	 * @return 書籍番号を保持したStringオブジェクト<br/>
	 */
	public String getVolumeNo(){
		return this.volumeNo;
	}

	/**
	 * 単語帳使用可否フラグを取得する<br/>
	 *<br/>
	 * @return 書籍の単語帳使用可否フラグを表す判定フラグ<br/>
	 */
	public boolean getWordBookFlag(){
		return this.wordBookFlag;
	}

}
