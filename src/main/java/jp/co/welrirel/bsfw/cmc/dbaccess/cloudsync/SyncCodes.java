/*
 * Constants describing sync error codes as BASE_CODE plus a method number plus a state. For
 * example, 900 + CODE_30 + STATE_1 = 931, the bad-argument code of ContentSyncDb.updateContents.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync;

/**
 * エラーコードの内部ステータス
 *
 */
public class SyncCodes {
	/** ベースコード */
	public static final int BASE_CODE = 900;
	
	/**  
	 *  正常系
	 */
	public static final int STATE_0 = 0;
	/**
	 *  引数エラー
	 */
	public static final int STATE_1 = 1;
	/**
	 *  SQLiteFullException
	 */
	public static final int STATE_2 = 2;
	/**
	 *  SQLiteDatabaseCorruptException
	 */
	public static final int STATE_3 = 3;
	/**
	 *  対象無し
	 */
	public static final int STATE_4 = 4;
	
	/*
	 * メソッド番号
	 */
	public static final int CODE_10 = 10;
	public static final int CODE_20 = 20;
	public static final int CODE_30 = 30;
	/**
	 * CODE_30 through CODE_60 match the tens digit of the 93x, 94x, 95x and 96x codes returned by
	 * updateContents, addTags, removeTags and updateTagIds.
	 */
	public static final int CODE_40 = 40;
	public static final int CODE_50 = 50;
	public static final int CODE_60 = 60;
	public static final int CODE_70 = 70;
	public static final int CODE_80 = 80;
	public static final int CODE_90 = 90;

}
